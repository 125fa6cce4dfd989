package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a local branch rewrote its remote branch: every commit only the remote branch has (at least a
 * minimum of them) reappears among the commits only the local branch has, with the same author, time and message.
 */
final class RewriteDetector {

	private RewriteDetector() {
	}

	static boolean isCompleteRewrite( @NotNull Ref2 local, @NotNull Ref2 remote, @NotNull Repository4 refs, int minCommits, @NotNull Repository3 repository, @NotNull ObjectReader reader ) throws RepoException {
		ObjectKey localId = refs.lookupObject( local );
		ObjectKey remoteId = refs.lookupObject( remote );
		if( localId == null || remoteId == null ) {
			return false;
		}
		List<ObjectKey> localOnly = new ArrayList<>();
		List<ObjectKey> remoteOnly = new ArrayList<>();
		BranchComparer.collectCommits( localId, remoteId, localOnly, remoteOnly, repository );
		if( remoteOnly.size() < minCommits ) {
			return false;
		}
		try( ObjectReader objects = reader; RevWalk walk = new RevWalk( objects ) ) {
			Set<String> rewritten = new HashSet<>();
			for( ObjectKey commit : localOnly ) {
				rewritten.add( identity( walk.parseCommit( BranchComparer.id( commit ) ) ) );
			}
			for( ObjectKey commit : remoteOnly ) {
				if( !rewritten.contains( identity( walk.parseCommit( BranchComparer.id( commit ) ) ) ) ) {
					return false;
				}
			}
			return true;
		}
		catch( IOException e ) {
			throw new RepoException( e );
		}
	}

	@NotNull
	private static String identity( @NotNull RevCommit commit ) {
		return commit.getAuthorIdent().toExternalString() + "\n" + commit.getFullMessage();
	}
}
