/*
 * Answers ancestry questions with JGit: it resolves refs to ids, classifies two commits as equal,
 * ahead, behind or diverged, collects the commits each side has that the other lacks, and checks a
 * list for merge commits. Every query opens its own ObjectReader and RevWalk, closes both, and
 * wraps an IOException in a RepoException.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * Compares commits by their ancestry.
 */
final class BranchComparer {

	private BranchComparer() {
	}

	@NotNull
	static BranchRelation compare( @NotNull Ref2 local, @NotNull Ref2 remote, @NotNull Repository4 refs, @NotNull Repository3 repository ) throws RepoException {
		ObjectKey localId = refs.lookupObject( local );
		ObjectKey remoteId = refs.lookupObject( remote );
		// The local ref is checked first, so when both are missing the message names the local
		// branch.
		if( localId == null || remoteId == null ) {
			throw new RepoException( "Branch '" + (localId == null ? local : remote).getShortName() + "' does not exist." );
		}
		return relation( localId, remoteId, repository );
	}

	@NotNull
	static BranchRelation relation( @NotNull ObjectKey local, @NotNull ObjectKey remote, @NotNull Repository3 repository ) throws RepoException {
		if( local.equals( remote ) ) {
			return BranchRelation.equal;
		}
		try( ObjectReader reader = Repository3.getObjectReader( repository ); RevWalk walk = new RevWalk( reader ) ) {
			RevCommit localCommit = walk.parseCommit( id( local ) );
			RevCommit remoteCommit = walk.parseCommit( id( remote ) );
			// Ahead when the remote commit is reachable from the local one, e.g. remote at B and
			// local at C whose parent is B.
			if( walk.isMergedInto( remoteCommit, localCommit ) ) {
				return BranchRelation.ahead;
			}
			// Clears the walk's state from the first test before the reverse test reuses the same
			// walk.
			walk.reset();
			return walk.isMergedInto( localCommit, remoteCommit ) ? BranchRelation.behind : BranchRelation.diverged;
		}
		catch( IOException e ) {
			throw new RepoException( e );
		}
	}

	/**
	 * Collects the commits only {@code first} reaches and those only {@code second} reaches, newest first.
	 */
	static void collectCommits( @NotNull ObjectKey first, @NotNull ObjectKey second, @NotNull List<ObjectKey> firstOnly, @NotNull List<ObjectKey> secondOnly, @NotNull Repository3 repository ) throws RepoException {
		// Two separate walks; results are appended to the given lists, which are not cleared. With
		// history A-B-C for first and A-B-D for second, firstOnly gains C and secondOnly gains D.
		collect( first, second, firstOnly, repository );
		collect( second, first, secondOnly, repository );
	}

	static boolean containsMerge( @NotNull List<ObjectKey> commits, @NotNull Repository3 repository ) throws RepoException {
		try( ObjectReader reader = Repository3.getObjectReader( repository ); RevWalk walk = new RevWalk( reader ) ) {
			for( ObjectKey commit : commits ) {
				// Two or more parents make a merge; the first one found ends the scan, and an
				// empty list gives false.
				if( walk.parseCommit( id( commit ) ).getParentCount() >= 2 ) {
					return true;
				}
			}
			return false;
		}
		catch( IOException e ) {
			throw new RepoException( e );
		}
	}

	@NotNull
	static ObjectId id( @NotNull ObjectKey key ) {
		// The key's name must be a hex id that ObjectId.fromString accepts.
		return ObjectId.fromString( key.getName() );
	}

	private static void collect( @NotNull ObjectKey start, @NotNull ObjectKey exclude, @NotNull List<ObjectKey> result, @NotNull Repository3 repository ) throws RepoException {
		try( ObjectReader reader = Repository3.getObjectReader( repository ); RevWalk walk = new RevWalk( reader ) ) {
			walk.markStart( walk.parseCommit( id( start ) ) );
			walk.markUninteresting( walk.parseCommit( id( exclude ) ) );
			for( RevCommit commit : walk ) {
				result.add( ObjectKeyFactory.of( commit ) );
			}
		}
		catch( IOException e ) {
			throw new RepoException( e );
		}
	}
}
