/*
 * Performs the push chosen in the integrate push prompt as a queued operation task. It reports the
 * stored PushStep's locked roots and pushes the chosen feature branch with lease, using the
 * session saved on the choice, not the one passed in, and no progress output.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class PushStepCallback implements OperationTask {

	final PushPromptChoice pushStep;

	PushStepCallback( PushPromptChoice pushStep ) {
		this.pushStep = pushStep;
	}

	@NotNull
	@Override
	public Set getLockedRoots() {
		return pushStep.pushStep.getLockedRoots();
	}

	@Override
	public OperationResult execute( @NotNull Repository session, @NotNull MessageSource progressFactory, @NotNull ChangeNotifier stepsDialog, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException {
		FeatureIntegrator.pushWithLease( pushStep.featureBranch, pushStep.remote, pushStep.session, progressFactory, ProgressMonitor.NONE, LineListener.NONE, pushStep.integrator.executor );

		return new StatusResult( "Feature branch pushed", 3 );
	}
}
