package norterex;

import org.jetbrains.annotations.NotNull;

class IntegrateRebaseStep extends OperationStep {

	final FeatureIntegrator integrator;
	final MainBranch mainBranch;

	IntegrateRebaseStep( FeatureIntegrator integrator, MainBranch mainBranch ) {
		super();

		this.integrator = integrator;
		this.mainBranch = mainBranch;
	}

	@Override
	public boolean execute( @NotNull GitSession session, @NotNull ProgressFactory progressFactory, @NotNull StepsDialog stepsDialog, @NotNull ProgressOutput childProgressMonitor, @NotNull RemoteCommandListener remoteCommandListener ) throws OperationException {
		session.getMergeCommand().execute( mainBranch.getRemoteBranch(), true, true, true, false, null, progressFactory.createMonitor() );

		return true;
	}
}
