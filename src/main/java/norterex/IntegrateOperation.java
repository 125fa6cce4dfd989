/*
 * Runs the whole Integrate flow as one queued operation that reports no locked roots. It fetches
 * the integrator's remote when there is one, wraps a refs snapshot in a RefsHolder, and then calls
 * the integrator's steps in a fixed order. The order is: integrate the remote feature branch,
 * check the fetched remote and a diverged main branch, rebase onto main, then push. The first step
 * that returns a non-null result ends the run with that result. Progress is marked after each
 * stage for the dialog.
 */
package norterex;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integrate: fetches the remote, then runs the steps of the {@link FeatureIntegrator} in order until one leaves
 * something for the user to do.
 */
final class IntegrateOperation implements OperationTask {

	private final FeatureIntegrator integrator;
	private final GraphLayout layout;
	private final IntegrateProgress progress;
	@Nullable
	private final Ref2 remoteFeatureBranch;
	private final String mainBranchName;
	private final Ref2 localFeatureBranch;
	@Nullable
	private final SubmoduleCallback resources;
	private final OperationQueue operations;

	IntegrateOperation( @NotNull FeatureIntegrator integrator, @NotNull GraphLayout layout, @NotNull IntegrateProgress progress, @Nullable Ref2 remoteFeatureBranch, @NotNull String mainBranchName,
	                    @NotNull Ref2 localFeatureBranch, @Nullable SubmoduleCallback resources, @NotNull ActionData actionData, @NotNull OperationQueue operations ) {
		this.integrator = integrator;
		this.layout = layout;
		this.progress = progress;
		this.remoteFeatureBranch = remoteFeatureBranch;
		this.mainBranchName = mainBranchName;
		this.localFeatureBranch = localFeatureBranch;
		this.resources = resources;
		this.operations = operations;
	}

	@NotNull
	@Override
	public Set getLockedRoots() {
		return Collections.emptySet();
	}

	@Nullable
	@Override
	public OperationResult execute( @NotNull Repository session, @NotNull MessageSource progressFactory, @NotNull ChangeNotifier stepsDialog, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException {
		Repository3 gitRepository = session.getRepository();
		// Without a remote nothing is fetched, and every later step works on the refs already
		// present.
		if( integrator.remote != null ) {
			session.getFetcher().fetch( integrator.remote, null, false, false, false, 0, progressFactory.getMessages(), childProgressMonitor );
			gitRepository.reopen();
		}
		// The holder lets later steps be given a replaced snapshot through refs.set.
		RefsHolder refs = new RefsHolder( Repository4.openSimple( gitRepository, session.getOptions(), false ) );

		OperationResult result = integrator.integrateFeatureBranch( localFeatureBranch, remoteFeatureBranch, mainBranchName, refs, gitRepository, progressFactory.createMonitor(), session, progress, childProgressMonitor, remoteCommandListener );
		if( result != null ) {
			return result;
		}
		// Step numbers follow the IntegrateProgress label order; 0 is the feature-branch
		// integration.
		progress.complete( 0 );

		result = integrator.checkFetchedRemote( localFeatureBranch, layout.getRefs(), refs.get(), mainBranchName, progress );
		if( result != null ) {
			return result;
		}

		// Both checks belong to step 1, which is marked done only after both return null.
		result = integrator.checkDivergedMain( integrator.mainBranch, refs.get(), gitRepository, progress );
		if( result != null ) {
			return result;
		}
		progress.complete( 1 );

		result = integrator.rebaseOntoMain( localFeatureBranch, integrator.mainBranch, refs, gitRepository, progressFactory, stepsDialog, session, resources, null, progress, childProgressMonitor, remoteCommandListener );
		// Step 2 is marked before the result is checked, so it gets ticked even when the rebase
		// stops the run.
		progress.complete( 2 );
		if( result != null ) {
			return result;
		}

		gitRepository.reopen();
		// A fresh snapshot is opened after the rebase, so the push works from the refs the rebase
		// left.
		refs.set( Repository4.openSimple( gitRepository, session.getOptions(), false ) );
		// The push's result, null or not, becomes the operation's result; step 3 is not marked
		// here.
		return integrator.pushFeatureBranch( localFeatureBranch, remoteFeatureBranch, refs, integrator.remote, session, progressFactory, TransportSettings.DEFAULT, mainBranchName, operations );
	}
}
