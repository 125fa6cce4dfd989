/*
 * Runs the steps that bring remote and main-branch changes into a local feature branch.
 * integrate() wraps this instance in an IntegrateOperation and queues it, and the step methods
 * here each return either an OperationResult for the user (a deferred dialog or a status text) or
 * null when the caller should continue. Any step that merges or rebases calls refreshState
 * afterwards, so the shared RefsHolder then holds a snapshot taken after the refs moved. The
 * SettingsStore keeps the remembered push choice and the progress-dialog switch. Two global
 * boolean properties decide whether finished steps are reported and whether a rewritten remote
 * branch blocks the run.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.syntevo.norterex.Icons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FeatureIntegrator {

	/**
	 * Used only by showMessage, to log each progress dialog at debug level.
	 */
	private static final Logger log = LoggerFactory.getLogger( "std.integrate" );

	/**
	 * When true, showMessage turns every finished message into null, so successful steps return
	 * null instead of stopping for a message.
	 */
	private static final com.syntevo.q.core.prop.BooleanProperty multipleStepsOption = new IntegrateMultipleStepsOption();
	/**
	 * When true, a local feature branch that is detected as a complete rewrite of its remote
	 * branch no longer blocks integrateFeatureBranch.
	 */
	private static final com.syntevo.q.core.prop.BooleanProperty rewriteOption = new IntegrateRewriteOption();

	@NotNull
	final GraphLayout repository;

	@NotNull
	private final FeatureBranchSource featureSource;
	@NotNull
	final MainBranch mainBranch;
	@NotNull
	private final IntegrateContext context;
	/**
	 * Null disables pushing: pushFeatureBranch returns null at once, the progress handler is told
	 * there is no remote, and the success text after rebaseOntoMain leaves out the push hint.
	 */
	@Nullable
	final Remote remote;
	/**
	 * Holds the remembered push choice under "stdFeatureIntegratePush" and the progress-dialog
	 * switch under "std.integrate.progress".
	 */
	@NotNull
	final SettingsStore settings;
	/**
	 * Passed on to rebases, pushes and PushStep; PushStepCallback reads it through the integrator.
	 */
	@NotNull
	final TaskExecutor executor;

	/**
	 * Returns the target of the ref's entry, which the callers use as the feature branch's tracked
	 * branch; null when the refs have no entry for it.
	 */
	public static @Nullable Ref2 getTrackedBranch( @NotNull Ref2 featureBranch, @NotNull Repository4 repository ) {
		RefEntry3 entry = repository.getRefEntry( featureBranch );
		return entry != null ? entry.getTarget() : null;
	}

	/**
	 * Aligns the local main branch with its remote and returns a Pair. With no status or an equal
	 * relation nothing moves and the result is (main commit, null). A diverged relation always
	 * throws. Ahead with allowAhead returns (local commit, remote commit) unchanged. Any other
	 * relation moves the local ref to the commit from srcMainBranch.getCommitId and fills in a
	 * missing upstream.
	 */
	public static @NotNull Pair updateMainBranch( boolean allowAhead, @NotNull MainBranch srcMainBranch, @NotNull Repository3 options, @NotNull Repository4 repository, @NotNull Repository session, @NotNull ProgressMonitor progressMonitor ) throws RepoException {
		ObjectKey targetMainRef = srcMainBranch.getCommitId( repository );
		// A main branch whose commit can no longer be resolved aborts the update before any status
		// is read.
		if( targetMainRef == null ) {
			throw new RepoException( "Main branch '" + srcMainBranch.getName() + "' does not exist anymore." );
		}

		MainBranchStatus remoteMainBranchStatus = srcMainBranch.getStatus( repository, options );

		// If local main branch isn't on remote branch...
		if( remoteMainBranchStatus != null && remoteMainBranchStatus.relation != BranchRelation.equal ) {

			Ref2 remoteTargetMainRef = remoteMainBranchStatus.localBranch;
			Ref2 remoteNewMain = remoteMainBranchStatus.remoteBranch;

			// Disallow if diverged.
			if( remoteMainBranchStatus.relation == BranchRelation.diverged ) {

				String message = "Local branch '" + remoteMainBranchStatus.localBranch.getShortName() + "' is diverged from remote branch '" + remoteMainBranchStatus.remoteBranch.getShortName() + "'.";

				throw new RepoException( "Can't update main branch '" + srcMainBranch.getName() + "'", message );
			}

			// If allowed, leave local main branch unchanged.
			else if( remoteMainBranchStatus.relation == BranchRelation.ahead && allowAhead ) {

				// Both commit ids must be present in the status; checkNotNull throws if either is
				// missing.
				return new Pair( Preconditions.checkNotNull( remoteMainBranchStatus.localCommitId ), Preconditions.checkNotNull( remoteMainBranchStatus.remoteCommitId ) );
			}

			// Otherwise fast-forward into being up-to-date.
			else {

				// Sanity check.
				if( Objects.equals( repository.getHeadRef(), remoteTargetMainRef ) ) {

					// A local main ref that is the current HEAD is refused with a RepoException
					// instead of being moved.
					String message = "Local branch '" + remoteTargetMainRef.getShortName() + "' and remote branch '" + remoteNewMain.getShortName() + "' must point to the same commit.";

					throw new RepoException( "Can't update main branch '" + srcMainBranch.getName() + "'", message );
				}

				// Ensure main branch has correct settings.
				Ref2 upstreamBranch = getTrackedBranch( remoteTargetMainRef, repository );
				// Compares the tracked branch read from the refs with the one the MainBranch
				// expects. Example: with no tracked branch configured, upstreamBranch is null and
				// upstreamBranchChanged is true, so the throw below is skipped and setUpstream
				// runs after the ref update.
				boolean upstreamBranchChanged = !Objects.equals( upstreamBranch, srcMainBranch.getRemoteBranch() );

				// Sanity check.
				if( upstreamBranchChanged && upstreamBranch != null ) {

					// A different tracked branch that is already set is never overwritten; the
					// update stops instead.
					String message = "Unexpected tracked branch '" + upstreamBranch.getShortName() + "' for main branch '" + remoteTargetMainRef.getShortName() + "'";

					throw new RepoException( message );
				}

				// The ref moves before the upstream is fixed, so a failing setUpstream leaves the
				// ref already updated.
				session.getUpdateRefCommand().updateRef( remoteTargetMainRef, targetMainRef, "Update '" + remoteTargetMainRef.getShortName() + "' to '" + remoteNewMain.getShortName() + "'", OutputHandler.DEFAULT );

				if( upstreamBranchChanged ) {

					try {
						// Sets the remote branch's full name as upstream of the local main branch,
						// leaving the second argument null.
						session.getSetUpstreamCommand().setUpstream( remoteTargetMainRef.getShortName(), null, remoteNewMain.getName() );
					}
					catch( GitException e ) {
						// Git failures reach the caller as the RepoException built by
						// ErrorTranslator.
						throw ErrorTranslator.translate( e );
					}
				}
			}
		}

		// Reached with no status, with an equal relation, or after an update; the second element
		// is null in all three cases.
		return new Pair( targetMainRef, null );
	}

	/**
	 * Every title and message in this class gets the main branch's name through this method.
	 */
	public static @NotNull String getMainBranchName( @NotNull MainBranch mainBranch ) {
		String result;
		result = mainBranch.getName();

		return result;
	}

	public FeatureIntegrator( @NotNull GraphLayout repository, @NotNull FeatureBranchSource featureSource, @NotNull MainBranch mainBranch, @NotNull IntegrateContext context, @Nullable Remote remote, @NotNull SettingsStore settings, @NotNull TaskExecutor executor ) {
		this.repository = repository;
		this.featureSource = featureSource;
		this.mainBranch = mainBranch;
		this.context = context;
		this.remote = remote;
		this.settings = settings;
		this.executor = executor;
	}

	/**
	 * Reads the feature branch and its tracked branch from the current refs, then queues a single
	 * IntegrateOperation that holds this integrator and the context's queue, action data and
	 * resources, titled "Integrate <main name>".
	 */
	public void integrate() {
		Repository4 localRepository = repository.getRefs();

		Ref2 localFeatureBranch = featureSource.getBranch();

		Ref2 remoteFeatureBranch = getTrackedBranch( localFeatureBranch, localRepository );

		OperationQueue operations = context.getOperationQueue();
		ActionData actionData = context.getActionData();
		SubmoduleCallback resources = context.getResources();

		String mainBranchName = getMainBranchName( mainBranch );

		OperationTitle uiUpdateListener = new OperationTitle( "Integrate " + mainBranchName );
		// Tells the progress handler whether a remote is configured.
		IntegrateProgress progressHandler = new IntegrateProgress( mainBranchName, remote != null );
		operations.execute( new IntegrateOperation( this, repository, progressHandler, remoteFeatureBranch, mainBranchName, localFeatureBranch, resources, actionData, operations ), uiUpdateListener );
	}

	// Check that fetched feature branch matches remembered status.
	// Return non-null if remote changed.
	@Nullable
	OperationResult checkFetchedRemote( @Nullable Ref2 localFeatureBranch, @NotNull Repository4 localRepo, @NotNull Repository4 remoteRepo, @NotNull String mainBranchName, IntegrateProgress progressManager ) {
		// Without a local feature branch there is nothing to compare, so the check passes.
		if( localFeatureBranch == null ) {

			return null;
		}

		// Reads the same ref from both snapshots; if either lookup is missing, the broken-refs
		// dialog is returned.
		ObjectKey l = localRepo.lookupObject( localFeatureBranch );
		ObjectKey r = remoteRepo.lookupObject( localFeatureBranch );
		if( l == null || r == null ) {

			return brokenRefsResult( mainBranchName );
		}

		// An unchanged commit passes. A changed one gives a finished message asking the user to
		// review the new commits, which showMessage turns into null when the multiple-steps option
		// is on.
		if( Objects.equals( l, r ) ) return null;

		OperationResult result;
		String dialogId = "stdFeatureIntegrateRemoteFeatureBranchChanged";
		String title = "Review the fetched commits.";
		String message = "New commits have been fetched to remote branch '" + localFeatureBranch.getShortName() + "'.\n\nYou may now review these new commits, then invoke Integrate again to actually integrate them.";
		boolean finished = true;
		result = showMessage( dialogId, title, message, finished, progressManager );

		return result;
	}

	// Integrate changes from remote into local feature branch.
	// Return actions for user to take, or null if caller should continue.
	@Nullable
	final OperationResult integrateFeatureBranch( @NotNull Ref2 localFeatureBranch, @Nullable Ref2 remoteFeatureBranch, @NotNull String mainBranchName, @NotNull RefsHolder repository, @NotNull Repository3 gitRepository, @NotNull ProgressMonitor progressMonitor, @NotNull Repository session, IntegrateProgress progressManager, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException {
		// No tracked remote branch means there are no remote changes to bring in.
		if( remoteFeatureBranch == null ) {

			return null;
		}

		// The relation between the local and remote feature branch picks the path: equal and ahead
		// return null, behind merges the remote in and refreshes, and any other relation goes on
		// to rewrite detection and a rebase.
		BranchRelation status = BranchComparer.compare( localFeatureBranch, remoteFeatureBranch, repository.get(), gitRepository );
		if( status == BranchRelation.equal ) {

			return null;
		}
		else if( status == BranchRelation.behind ) {

			// Merges the remote branch with the fixed flags shown, then refreshes so later lookups
			// see the moved ref.
			session.getMergeCommand().execute( remoteFeatureBranch, true, true, false, false, null, progressMonitor );
			refreshState( gitRepository, repository, session );

			return null;
		}
		else if( status == BranchRelation.ahead ) {

			return null;
		}

		// Protect against complete rewrite of remote feature branch.
		else if( RewriteDetector.isCompleteRewrite( localFeatureBranch, remoteFeatureBranch, repository.get(), 2, gitRepository, Repository3.getObjectReader( gitRepository ) ) ) {

			boolean rewriteOk;
			// With the rewrite option on, the step returns null without rebasing onto the
			// rewritten remote.
			rewriteOk = rewriteOption.getValue();
			if( rewriteOk ) return null;

			// Not yet finished.
			return ( dialogs ) -> {
				String id = "stdFeatureIntegrateDivergedCompleteRewrite";
				String title = "Integrate Main";
				String shortMessage = "Feature branch needs to be pushed before integrating changes from the " + mainBranchName + " branch.";
				String message = "Your local feature branch seems to be a rewrite of the remote branch. Most likely, you don't want to integrate remote branch changes again, but instead integrate the " + mainBranchName + " branch. To do so, first push the feature branch, then invoke Integrate again.";
				boolean notifyChoosable = false;
				// Shown only when the caller invokes the returned result with its dialogs object.
				Dialogs.showInfo( id, title, shortMessage, message, notifyChoosable, dialogs );
			};
		}

		// Immediately integrate.
		boolean fetchTags = true;
		boolean pullTags = true;
		// Rebases the local branch onto its remote with tag fetching and pulling on; the ref
		// moves, so the snapshot is refreshed right after.
		RebaseRunner.rebase( localFeatureBranch, remoteFeatureBranch, fetchTags, pullTags, progressMonitor, session, childProgressMonitor, remoteCommandListener, executor );
		refreshState( gitRepository, repository, session );

		// The lookups use the refreshed snapshot; a ref that vanished during the rebase gives the
		// broken-refs dialog.
		ObjectKey l = repository.get().lookupObject( localFeatureBranch );
		ObjectKey r = repository.get().lookupObject( remoteFeatureBranch );

		if( l != null && r != null ) {
			// Re-compares after the rebase. Diverged or behind means the rebase didn't catch up,
			// so the user must integrate by hand. Ahead gives a finished message to verify and
			// push. Equal falls through to null.
			BranchRelation newStatus = BranchComparer.compare( localFeatureBranch, remoteFeatureBranch, repository.get(), gitRepository );

			// Not yet finished.
			if( newStatus == BranchRelation.diverged || newStatus == BranchRelation.behind ) {

				return ( dialogs ) -> {
					String id = "stdFeatureIntegrateRemoteFailed";
					String title = "Integrate Main";
					String shortMessage = "Integrating the remote changes failed.";
					String message = "You have to integrate the remote branch '" + remoteFeatureBranch.getShortName() + "' manually.";
					boolean notifyChoosable = false;
					Dialogs.showInfo( id, title, shortMessage, message, notifyChoosable, dialogs );
				};
			}
			else if( newStatus == BranchRelation.ahead ) {

				OperationResult result;
				String dialogId = "stdFeatureIntegrateRemoteSucceeded";
				String title = "Verify integrated remote changes.";
				String message = "The local feature branch has been rebased onto the remote branch '" + remoteFeatureBranch.getShortName() + "'.\n\nYou may now verify and push the branch, then invoke Integrate again.";
				boolean finished = true;
				result = showMessage( dialogId, title, message, finished, progressManager );

				return result;
			}
		}
		else {
			return brokenRefsResult( mainBranchName );
		}

		// Reached when the branches are equal after the rebase.
		return null;
	}

	// Check that main branch is not diverged.
	// Return non-null if main branch is diverged.
	@Nullable
	final OperationResult checkDivergedMain( @NotNull MainBranch mainBranch, @NotNull Repository4 repository, @NotNull Repository3 gitRepository, @NotNull IntegrateProgress progressManager ) throws RepoException {
		// Passes when the main branch has no status or is behind or equal to its remote, because
		// updateMainBranch can move a behind branch forward. Ahead or diverged returns an
		// unfinished message, which showMessage always shows whatever the multiple-steps option is
		// set to.
		Repository3 options = gitRepository;
		MainBranchStatus status = mainBranch.getStatus( repository, options );
		if( status != null && status.relation != BranchRelation.behind && status.relation != BranchRelation.equal ) {

			boolean remoteAhead = (status.relation == BranchRelation.ahead);

			// The name comes from this integrator's main branch, not from the parameter.
			String mainBranchName = getMainBranchName( this.mainBranch );
			OperationResult result;
			// Example: an ahead relation gives dialog id
			// "stdFeatureIntegrateRemoteMainBranchAhead" and a diverged one gives "...Diverged",
			// so the two cases use separate dialog ids.
			String dialogId = "stdFeatureIntegrateRemoteMainBranch" + (remoteAhead ? "Ahead" : "Diverged");
			String title = "Resolve diverged " + mainBranchName + " branch.";
			String message = "Branch '" + status.localBranch.getShortName() + "' is " + (remoteAhead ? "ahead of" : "diverged from") + " '" + status.remoteBranch.getShortName() + "'.\n\nConsolidate the '" + mainBranchName + "'-branch, then invoke Integrate again.";
			boolean finished = false;
			result = showMessage( dialogId, title, message, finished, progressManager );

			return result;
		}

		return null;
	}

	// Integrate changes from main branch into local feature branch.
	// Return actions for user to take, or null if caller should continue.
	@Nullable
	final OperationResult rebaseOntoMain( @NotNull Ref2 localFeatureBranch, @NotNull MainBranch mainBranch, @NotNull RefsHolder repository, @NotNull Repository3 gitRepository, @NotNull MessageSource progressFactory, @NotNull ChangeNotifier stepsDialog, @NotNull Repository session, @Nullable SubmoduleCallback resources, @Nullable SubmoduleHandler packager, IntegrateProgress progressManager, @NotNull ProgressMonitor childProgressMonitor, @NotNull LineListener remoteCommandListener ) throws RepoException {
		// Checks the refs, stops on an ahead or diverged main branch, fast-forwards main if
		// needed, rebases the feature branch onto it, and returns a finished success message.
		String mainBranchName = getMainBranchName( mainBranch );

		// localFeatureCommit holds the main branch's commit and remoteFeatureCommit the feature
		// branch's commit; if either is missing, the broken-refs dialog is returned.
		ObjectKey localFeatureCommit = mainBranch.getCommitId( repository.get() );
		ObjectKey remoteFeatureCommit = repository.get().lookupObject( localFeatureBranch );
		if( localFeatureCommit == null || remoteFeatureCommit == null ) {

			return brokenRefsResult( mainBranchName );
		}

		Repository3 options = gitRepository;
		List<ObjectKey> remoteCommits = new ArrayList<>();
		List<ObjectKey> localCommits = new ArrayList<>();
		// Fills both lists from the two commits; an empty localCommits list ends the step with
		// null before any ref moves.
		BranchComparer.collectCommits( remoteFeatureCommit, localFeatureCommit, remoteCommits, localCommits, options );
		if( localCommits.isEmpty() ) {

			return null;
		}

		// Takes the task-based path when remoteCommits is empty or contains a merge. Example:
		// three remoteCommits with no merge give false, so RebaseRunner.rebase runs instead.
		boolean containsMerge = remoteCommits.isEmpty() || BranchComparer.containsMerge( remoteCommits, options );

		MainBranchStatus mainBranchStatus = mainBranch.getStatus( repository.get(), options );
		// Same rule as checkDivergedMain, but the message is finished, so with the multiple-steps
		// option on the step returns null here without rebasing.
		if( mainBranchStatus != null && mainBranchStatus.relation != BranchRelation.behind && mainBranchStatus.relation != BranchRelation.equal ) {

			boolean remoteAhead = (mainBranchStatus.relation == BranchRelation.ahead);

			OperationResult result;
			String dialogId = "stdFeatureIntegrateRemoteMainBranchDiverged";
			String title = "Resolve diverged " + getMainBranchName( this.mainBranch ) + " branch.";
			String message = "Branch '" + mainBranchStatus.localBranch.getShortName() + "' is " + (remoteAhead ? "ahead of" : "diverged from") + " '" + mainBranchStatus.remoteBranch.getShortName() + "'.\n\nReview, then invoke Integrate again.";
			boolean finished = true;
			result = showMessage( dialogId, title, message, finished, progressManager );

			return result;
		}

		ProgressMonitor progressMonitor = progressFactory.createMonitor();
		// allowAhead is false, but the check above has already returned for ahead and diverged. So
		// updateMainBranch either moves a behind main branch or leaves an equal one, working on a
		// freshly opened snapshot instead of the holder's.
		updateMainBranch( false, mainBranch, options, Repository4.openSimple( gitRepository, session.getOptions(), false ), session, progressMonitor );

		if( containsMerge ) {

			// The merge case runs IntegrateRebaseStep through SubmoduleUpdater with fetching on;
			// the plain case rebases the feature branch onto the main branch's remote branch.
			SubmoduleUpdater.updateWithTask( new IntegrateRebaseStep( this, mainBranch ), FetchType.on, session, resources, packager, progressFactory, stepsDialog, childProgressMonitor, remoteCommandListener );
		}
		else {

			RebaseRunner.rebase( localFeatureBranch, mainBranch.getRemoteBranch(), true, true, progressMonitor, session, childProgressMonitor, remoteCommandListener, executor );
		}

		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append( "The feature branch has been rebased onto '" );
		messageBuilder.append( mainBranch.getName() );
		messageBuilder.append( "'.\n\nYou may now verify " );
		// Example: with remote null the text ends "You may now verify the branch."
		boolean pushLater = remote != null;
		if( pushLater ) {

			messageBuilder.append( "and push the branch." );
		}
		else {

			messageBuilder.append( "the branch." );
		}

		OperationResult result;
		String dialogId = "stdFeatureIntegrateMainSucceeded";
		String title = "Verify integrated " + mainBranchName + " changes.";
		String message = messageBuilder.toString();
		boolean finished = true;
		result = showMessage( dialogId, title, message, finished, progressManager );

		return result;
	}

	// Push local feature branch.
	// Return actions for user to take, or null.
	@Nullable
	final OperationResult pushFeatureBranch( @NotNull Ref2 localFeatureBranch, @Nullable Ref2 remoteFeatureBranch, @NotNull RefsHolder repository, @Nullable Remote remote, Repository session, MessageSource progressFactory, TransportSettings transport, @NotNull String mainBranchName, OperationQueue operations ) throws RepoException {
		// Nothing is pushed without both a tracked remote branch and a remote; equal commits also
		// return null below.
		if( remoteFeatureBranch == null || remote == null ) {

			return null;
		}

		ObjectKey l = repository.get().lookupObject( localFeatureBranch );
		ObjectKey r = repository.get().lookupObject( remoteFeatureBranch );
		if( r == null || l == null ) {

			return brokenRefsResult( mainBranchName );
		}

		if( Objects.equals( l, r ) ) return null;

		// Builds a PushStep for a force-with-lease push of only this branch; only the dialog path
		// uses it, through PushPromptChoice.
		PushSpecBuilder settings = new PushSpecBuilder();
		settings.addBranch( localFeatureBranch );
		PushSpec pushSpec = settings.build( false );
		PushConfiguration stepLogic = new PushConfiguration( null );
		stepLogic.add( new PushTarget( transport, remote, pushSpec, ForceMode.withLease, false ) );

		PushStep pushStep = new PushStep( stepLogic, executor );

		String settingKey = "stdFeatureIntegratePush";
		// A remembered choice skips the dialog. True pushes at once without progress or line
		// output and reports "Feature branch pushed". False reports "Ready to Push". Null means
		// nothing is stored, so the confirmation dialog is returned.
		Boolean pushFeatureBranchOption = this.settings.getBooleanOrNull( settingKey );
		if( pushFeatureBranchOption != null ) {

			if( pushFeatureBranchOption ) {

				pushWithLease( localFeatureBranch, remote, session, progressFactory, ProgressMonitor.NONE, LineListener.NONE, executor );

				return new StatusResult( "Feature branch pushed", 3 );
			}
			else {

				// Not yet finished.
				return new StatusResult( "Ready to Push", 3 );
			}
		}

		// Not yet finished.
		return ( dialogs ) -> {
			// The setting key also serves as the dialog id, and the answer, including the Remember
			// choice checkbox, is handled by PushPromptChoice.
			String id = settingKey;
			String title = "Integrate Main";
			String message = "Do you want to push the feature branch?";
			String description = "Your feature branch is already up-to-date. After pushing the branch, you can Finish the feature.";
			String okMessage = "Push";
			String cancelMessage = "Don't Push";
			boolean notifyChoosable = true;
			ConfirmationDialog dialog = new ConfirmationDialog( Icons.QUESTION, id, title, message, description, okMessage, cancelMessage, notifyChoosable, dialogs );

			dialog.addCheckbox( "Remember choice", false );

			dialog.open( new PushPromptChoice( this, operations, pushStep, localFeatureBranch, remote, session, dialog ) );
		};
	}

	@Nullable
	private OperationResult showMessage( String dialogId, String title, String message, boolean finished, IntegrateProgress progressManager ) {
		OperationResult result;
		if( !finished || !multipleStepsOption.getValue() ) {

			String settingKey = "std.integrate.progress";
			boolean settingInit = true;
			boolean showDialog = settings.getBoolean( settingKey, settingInit );

			if( !showDialog ) {

				if( !finished ) {

					result = ( dialogs ) -> {
						boolean notifyChoosable = false;
						Dialogs.showInfo( dialogId, "Integrate Main", title, message, notifyChoosable, dialogs );
					};
				}
				else {

					// Example: the title "Verify integrated remote changes." becomes the status
					// "Verify integrated remote changes".
					result = new StatusResult( Strings.removeSuffix( title, "." ), 3 );
				}
			}
			else {

				result = ( dialogs ) -> {
					// The dialog opens later through ThreadChecker.runLater, not directly inside
					// the returned callback.
					ThreadChecker.runLater( () -> {
						log.debug( "Show: " + title + " - " + message );
						// The checkbox callback stores the negated value, so checking it turns
						// progress dialogs off for later messages.
						new IntegrateProgressDialog( "stdFeatureIntegrateProgress", title, message, progressManager, dialogs, ( checked ) -> settings.setBoolean( settingKey, !checked ) ).show( DialogMode.DEFAULT );
					} );
				};
			}
		}
		else {

			// Treat as complete.
			result = null;
		}

		return result;
	}

	/**
	 * Pushes a single branch with force-with-lease and simulation off through a PushCommand on the
	 * given session; PushStepCallback uses it too.
	 */
	static void pushWithLease( Ref2 localBranch, Remote remote, Repository session, MessageSource progressFactory, ProgressMonitor childProgressMonitor, LineListener remoteCommandListener, TaskExecutor executor ) throws RepoException {
		PushSpecBuilder settings = new PushSpecBuilder();
		settings.addBranch( localBranch );
		PushSpec pushSpec = settings.build( false );

		ForceMode leaseSpec = ForceMode.withLease;
		boolean simulate = false;
		PushCommand pushCommand = new PushCommand( remote, pushSpec, simulate, executor );
		pushCommand.setForceMode( leaseSpec );

		pushCommand.execute( session, progressFactory, childProgressMonitor, remoteCommandListener );
	}

	private static void refreshState( @NotNull Repository3 gitRepository, @NotNull RefsHolder repository, @NotNull Repository session ) throws RepoException {
		// Reopens first so the new snapshot sees refs moved by the preceding merge or rebase, then
		// stores it in the holder for later get() calls.
		gitRepository.reopen();

		Repository4 newRepository = Repository4.openSimple( gitRepository, session.getOptions(), false );
		repository.set( newRepository );
	}

	@NotNull
	private static OperationResult brokenRefsResult( String mainBranchName ) {
		// Deferred into the returned callback; one message covers a missing local feature, remote
		// feature or main ref.
		OperationResult result = ( dialogs ) -> {
			String id = "stdFeatureIntegrateRefsBroken";
			String title = "Integrate Main";
			String shortMessage = "Some refs are broken.";
			String message = "Either the local or remote feature branch or " + mainBranchName + " branch seems to have been broken unexpectedly.";
			boolean notifyChoosable = false;
			Dialogs.showInfo( id, title, shortMessage, message, notifyChoosable, dialogs );
		};

		return result;
	}
}
