/*
 * Defines an update step that, when executed, merges the remote branch of the configured main
 * branch into the session's repository and then reports success.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class IntegrateRebaseStep extends UpdateTask {

	final FeatureIntegrator integrator;
	final MainBranch mainBranch;

	IntegrateRebaseStep( FeatureIntegrator integrator, MainBranch mainBranch ) {
		super();

		this.integrator = integrator;
		this.mainBranch = mainBranch;
	}

	@Override
	public boolean execute( @NotNull Repository session, @NotNull MessageSource progressFactory, @NotNull ChangeNotifier stepsDialog, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException {
		// The merge flags are passed positionally, and any RepoException propagates out of
		// execute, so true is returned only once the merge call completes.
		session.getMergeCommand().execute( mainBranch.getRemoteBranch(), true, true, true, false, null, progressFactory.createMonitor() );

		return true;
	}
}
