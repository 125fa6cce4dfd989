package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Rebases a branch onto another with {@code git rebase}; conflicts stop the rebase for the user to resolve.
 */
final class RebaseRunner {

	private RebaseRunner() {
	}

	static void rebase( @NotNull Ref2 branch, @NotNull Ref2 upstream, boolean fetchTags, boolean pullTags, @NotNull ProgressMonitor progressMonitor, @NotNull Repository session,
	                    @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener, @NotNull TaskExecutor executor ) throws RepoException {
		progressMonitor.setText( "Rebasing '" + branch.getShortName() + "' onto '" + upstream.getName() + "'" );
		ProcessContext2 command = ProcessContext2.of( "rebase", upstream.getFullName(), branch.getShortName() );
		new GitCommand( session.getContext(), session.getRunner() ).execute( command, new OutputHandler( ProgressListener.NONE, null ), true, null, new int[]{ 1 }, remoteCommandListener );
	}
}
