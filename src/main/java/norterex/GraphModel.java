/*
 * Holds one repository's graph model state and coordinates its refreshes. Requests from
 * setGraphRoots, extendGraph, refresh and the file monitor are merged by updateTarget into one
 * pending RefreshTarget, and each merge gets a new id. performRefresh builds the new model, one at
 * a time under busyLimiter, and returns a GUI update. That update installs the model only if its
 * target id is still the pending one. All state access synchronizes on the StateHolder. After an
 * install, listeners are notified, and the file-status and CI refreshers may run one after another
 * through the sequencer.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GraphModel
{
	static final Logger LOG = LoggerFactory.getLogger( "norterex.std.model.manager" );

	final Object lock = new Object();

	/**
	 * Held for the whole computation in performRefresh and released in its finally block, so only
	 * one model refresh computes at a time and later ones wait.
	 */
	private final Mutex busyLimiter = new Mutex( true );
	/**
	 * Shared between the UI thread, refresh threads and the GUI update closure; every read and
	 * write here happens inside synchronized( state ).
	 */
	final StateHolder state;

	private final com.syntevo.norterex.AppContext repository;
	private final TaskRunner taskRunner;
	private final ProviderConnector context;
	private final OperationsFactory operationsFactory;

	@NotNull
	private final CommandQueue commandQueue;
	@NotNull
	private final Sequencer sequencer;
	@NotNull
	private final RepositoryNotifier taskMonitor;
	@NotNull
	final Dispatcher dispatcher;

	final FileMonitor fileMonitor;

	/**
	 * Sentinel that dispose restores; performRefresh compares against it by identity to detect
	 * that the model was disposed.
	 */
	private final ModelState initialState;
	private final List listeners = new ArrayList();

	@NotNull
	final ProcessContext uiContext;

	public GraphModel( @NotNull Repository descriptor, @NotNull com.syntevo.norterex.AppContext repository, @NotNull TaskRunner taskRunner, @NotNull ProviderConnector context, @NotNull OperationsFactory operationsFactory, @NotNull Executor commandQueueExecutor, @NotNull RepositoryNotifier taskMonitor, @NotNull Dispatcher dispatcher, @NotNull ProcessContext uiContext )
	{
		this.repository = repository;
		this.taskRunner = taskRunner;
		this.context = context;
		this.operationsFactory = operationsFactory;

		commandQueue = new CommandQueue( commandQueueExecutor );
		sequencer = new Sequencer( repository.getScheduler() );
		this.taskMonitor = taskMonitor;
		this.dispatcher = dispatcher;

		// File changes are merged into the pending target and take the fast path through the
		// command queue, without cancelling queued refreshes.
		fileMonitor = new FileMonitor( ( commits, paths, requestedAt ) ->
		{
			final RefreshTarget target = updateTarget( commits, paths, false, null, false, null, "refreshControllers" );
			LOG.debug( "file monitor events (target " + target + ")" );
			scheduleRefresh( target, true );
		}, repository.getScheduler(), repository.getFileWatcher(), repository.getPreferences() );

		// The first model and the state holder share target id 0, so the shown model starts out
		// matching the pending target.
		final RefreshTarget target = RefreshTarget.empty( 0 );
		final GraphState model = GraphState.create( descriptor.getLocation(), target );
		initialState = ModelState.of( model, GraphState.NO_ROOTS );
		state = new StateHolder( initialState, target );
		this.uiContext = uiContext;
	}

	public GraphState getModel()
	{
		return getCurrentModel();
	}

	public void dispose()
	{
		ThreadChecker.checkUiThread();

		LOG.debug( "dispose" );
		// Queued refreshes are cancelled first; a refresh already running is dropped later because
		// the new target id below no longer matches its id.
		commandQueue.cancelAll();

		final RepositoryLocation file = getCurrentModel().getRoot();
		if( file != null )
			fileMonitor.stop( file );

		synchronized( state )
		{
			// Resetting to the identical initialState object is what performRefresh's disposal
			// check looks for.
			state.update( initialState, RefreshTarget.empty( state.nextTargetId() ), "dispose" );
		}
	}

	public void setGraphRoots( @NotNull GraphRoots roots, boolean revealFocus )
	{
		ThreadChecker.checkUiThread();

		final RefreshTarget target;
		final Runnable action;
		synchronized( state )
		{
			final ModelState oldState = state.getState();
			final RefreshTarget oldTarget = state.getTarget();
			final GraphState oldModel = oldState.model;

			if( roots.equals( oldState.roots ) )
				return;

			// No repository is loaded yet, so the roots are not stored and there is nothing to
			// reveal or refresh.
			if( oldModel.getRepository() == null )
				return;

			final RefreshTarget modelTarget = (RefreshTarget) oldState.model.getTarget();
			// The ids match only when the shown model was built for the current pending target,
			// i.e. no newer refresh is outstanding; only then can the new roots be handled by
			// revealing without a refresh.
			final boolean sameTarget = modelTarget.id == oldTarget.id;
			if( sameTarget && GraphRoots.isCompatible( roots, oldModel.getRoots() ) )
				action = createRevealAction( roots, revealFocus, oldModel );
			else
				action = null;

			if( action != null )
			{
				final ModelState newState = ModelState.of( oldState.model, roots );
				state.update( newState, null, "revealGraphRoots" );
				// The reveal runs while the state lock is held, so listeners are notified inside
				// it.
				action.run();
				return;
			}

			final Ref2 branch = null;
			state.update( ModelState.of( oldState.model, roots ), null, "setGraphRoots" );
			// Passing the pending target's own flags and paths leaves its content unchanged except
			// for revealFocus; what matters is the new id, which makes any in-flight refresh
			// obsolete.
			target = updateTarget( oldTarget.commits, oldTarget.paths, oldTarget.files, branch, revealFocus, null, "setGraphRoots" );
		}

		LOG.debug( "set graph roots " + roots + ", revealFocus=" + revealFocus + " (target " + target + ")" );
		enqueueRefresh( target, dispatcher.getUiContext() );
	}

	public void extendGraph()
	{
		ThreadChecker.checkUiThread();

		final RefreshTarget target;
		synchronized( state )
		{
			final ModelState oldState = state.getState();
			final RefreshTarget oldTarget = state.getTarget();

			if( oldState.model.getRepository() == null )
				return;

			// The extended state carries the new limit that performRefresh later reads as
			// oldState.limit; the target is re-issued below only to obtain a fresh id.
			state.update( ModelState.extended( oldState.model, oldState.roots, 1000 ), null, "extendGraph" );
			target = updateTarget( oldTarget.commits, oldTarget.paths, oldTarget.files, null, false, null, "extendGraph" );
		}

		LOG.debug( "extends graph" );
		enqueueRefresh( target, dispatcher.getUiContext() );
	}

	public void refresh( boolean refreshGears, @NotNull Collection refreshPaths, boolean refreshFiles )
	{
		ThreadChecker.checkUiThread();

		final RefreshTarget target = updateTarget( refreshGears, refreshPaths, refreshFiles, null, false, null, "refresh" );

		LOG.debug( "refresh: commits=" + refreshGears + ";paths=" + refreshPaths.size() + " (target " + target + ")" );
		// A non-fast refresh cancels everything queued and runs as a RefreshJob on the task
		// runner.
		scheduleRefresh( target, false );
	}

	public void addChangeListener( GraphModelListener listener )
	{
		listeners.add( listener );
	}

	void initialize( @NotNull BiConsumer callback )
	{
		synchronized( state )
		{
			// Initialization is skipped once the model has a root, so repeated calls start at most
			// one ModelInitializer per root-less state.
			if( state.getModel().getRoot() != null )
				return;
		}

		LOG.debug( "initializing model" );
		taskRunner.execute( new ModelInitializer( this, dispatcher, callback ) );
	}

	void startFileMonitoring( RepositoryLocation file )
	{
		fileMonitor.start( file );
	}

	@Nullable
	GuiUpdate refreshAndResumeMonitoring( @NotNull RepositoryLocation file, @NotNull Set interestTags, boolean refreshFiles, @Nullable Ref2 requestedBranch, @Nullable ViewMode requestedViewMode, @NotNull ProcessContext uiContext )
		throws RepoException
	{
		// Events the monitor collected while paused are folded into the target, and the refresh
		// then runs synchronously on the calling thread; a null result means it was stopped,
		// obsolete, disposed or cancelled.
		final FileMonitorEvents events = fileMonitor.resume( file, interestTags );

		final RefreshTarget target = updateTarget( events.hasCommitChanges(), events.getPaths( true, false ), refreshFiles, requestedBranch, false, requestedViewMode, "refreshAndResumeFileMonitoring" );
		LOG.debug( "refresh and resume file monitoring (target " + target + ")" );
		return performRefresh( target, LineListener.NONE, uiContext ).guiUpdate;
	}

	boolean isFileMonitored()
	{
		final GraphState model = getCurrentModel();
		return fileMonitor.isMonitoring( Collections.singleton( model.getRoot() ) );
	}

	/**
	 * Merges a request into the pending target: commits and files are ORed, paths unioned,
	 * revealFocus ORed, and branch and view mode replaced only when given. For example, pending
	 * {commits=false, paths={a}} plus a request {commits=true, paths={b}} gives {commits=true,
	 * paths={a,b}} with a new id. Flags therefore accumulate until a completed GUI update clears
	 * them.
	 */
	final RefreshTarget updateTarget( boolean commits, Collection paths, boolean allPaths, @Nullable Ref2 pinToBranch, boolean revealFocus, @Nullable ViewMode requestedViewMode, @NotNull String reason )
	{
		final RefreshTarget target;
		synchronized( state )
		{
			RefreshTarget prevTarget = state.getTarget();

			final Set newPaths = new HashSet( prevTarget.paths );
			newPaths.addAll( paths );

			final boolean reveal = revealFocus || prevTarget.revealFocus;
			final ViewMode viewMode = requestedViewMode != null ? requestedViewMode : prevTarget.viewMode;
			final int targetId = state.nextTargetId();
			target = new RefreshTarget( prevTarget.commits || commits, newPaths, prevTarget.files || allPaths, targetId, pinToBranch != null ? pinToBranch : prevTarget.branch, reveal, viewMode );

			LOG.info( "Updating target for " + state.getModel() + " to " + target + ", requested was " + RefreshTarget.describe( targetId, commits, allPaths, paths.size(), null ) + ": " + reason );
			state.update( null, target, reason );
		}
		return target;
	}

	@Nullable
	private Runnable createRevealAction( @NotNull GraphRoots roots, boolean revealFocus, GraphState oldModel )
	{
		final Set models = oldModel.getRefs();

		final GraphFocus focus = roots.getFocus();
		// A request with no reveal or no focus counts as handled by a no-op, so the caller only
		// stores the roots and skips a refresh.
		if( !revealFocus || focus == null )
		{
			LOG.debug( "Reveal: no revelation" );
			return () -> { /* nothing */ };
		}

		final Revelation revelation = computeRevelation( focus.getNodes(), oldModel, models );
		if( revelation != null )
		{
			LOG.debug( "Reveal Node: " + revelation );
			return () -> notifyListeners( oldModel, revelation, false, true );
		}

		// If the focus nodes themselves do not qualify, the focus is resolved against the old
		// model; a null result makes setGraphRoots fall back to a full refresh.
		final Revelation revelation2 = computeRevelation( oldModel.resolveFocus( focus ), oldModel, models );
		if( revelation2 != null )
		{
			LOG.debug( "Reveal Focus: " + revelation2 );
			return () -> notifyListeners( oldModel, revelation2, false, true );
		}
		else
			return null;
	}

	@Nullable
	private Revelation computeRevelation( @NotNull Set<GraphNode> nodes, @NotNull GraphState model, @NotNull Set models )
	{
		if( nodes.isEmpty() )
			return null;

		final Repository2 repo = model.getRepository();
		if( repo == null )
			return null;

		final Set set = new HashSet();
		for( GraphNode node : nodes )
		{
			final Ref2 ref = node.getRef();
			// A single node whose ref is missing from the repository or from the model's refs
			// rejects the whole set.
			if( repo.findRef( ref ) == null )
				return null;
			if( ref != null && !models.contains( ref ) )
				return null;
			set.add( node );
		}
		if( set.isEmpty() )
			return null;

		return Revelation.of( set, null );
	}

	private void scheduleRefresh( RefreshTarget target, boolean doFast )
	{
		if( doFast )
			enqueueRefresh( target, dispatcher.getUiContext() );
		else
		{
			commandQueue.cancelAll();
			taskRunner.execute( new RefreshJob( this, dispatcher, target ) );
		}
	}

	private void enqueueRefresh( @NotNull RefreshTarget target, @NotNull ProcessContext uiContext )
	{
		commandQueue.enqueue( new RefreshCommand( this, target, uiContext ) );
	}

	@NotNull
	private GraphState getCurrentModel()
	{
		synchronized( state )
		{
			return state.getModel();
		}
	}

	@NotNull
	private RefreshOutcome performRefresh( @NotNull RefreshTarget target, @NotNull LineListener listener, @NotNull ProcessContext uiContext )
		throws RepoException
	{
		logRefreshStep( "waiting to start", target );
		// The target is checked only after the lock is acquired, so a refresh that waited here
		// behind another one sees whether it became obsolete meanwhile.
		busyLimiter.lock();
		try
		{
			logRefreshStep( "started", target );

			/*
			 * Stopped?
			 */
			if( listener.isStopped() )
			{
				logRefreshStep( "stopped", target );
				return new RefreshOutcome( null, null );
			}

			final ModelState oldState;
			synchronized( state )
			{
				oldState = state.getState();

				/*
				 * Request for refresh still valid?
				 */
				final RefreshTarget currentTarget = state.getTarget();
				// A newer target was issued since this one; the refresh for that id will do the
				// work, so this one returns an empty outcome.
				if( currentTarget.id != target.id )
				{
					LOG.info( "Skipping obsolete model refresh for " + oldState.model );
					logRefreshStep( "skipping obsolete", target );
					return new RefreshOutcome( null, null );
				}

				/*
				 * Was disposed already?
				 */
				if( oldState == initialState )
				{
					LOG.info( "Skipping refresh for disposed model " + oldState.model );
					logRefreshStep( "skipping disposed", target );
					return new RefreshOutcome( null, null );
				}
			}

			/*
			 * Ask update model...
			 */
			final ModelUpdater refresher = createRefresher( uiContext );

			final GraphState oldModel = oldState.model;
			final GraphRoots roots = oldState.roots;

			// Requested commits or files, or a model without a repository, force the full path
			// through refreshModel.
			final boolean fullRefresh = target.commits || target.files || oldModel.getRepository() == null;
			final GraphLayout oldLayout = oldModel.getLayout();
			final LayoutKind oldLayoutKind = oldLayout != null ? oldLayout.getKind() : null;
			// without working tree data only the root path is refreshed
			final Collection paths = oldModel.getCommitResult() != null || oldLayoutKind == LayoutKind.FULL ? target.paths : Collections.singleton( new PathSpec( FilePathSpec.ROOT, PathScope.DIRECT ) );

			logRefreshStep( "progressing", target );

			final boolean rootsChanged = !ModelUpdater.isModelCurrent( oldModel, roots );
			final GraphState newModel;
			// With at least one path, refreshModel runs; roots are handed over only on a full
			// refresh or when they changed, and null means the existing roots are kept.
			if( fullRefresh || paths.size() >= 1 )
			{
				final GraphRoots oldRoots = oldModel.getRoots();
				final GraphRoots newRoots;
				if( fullRefresh || !Objects.equals( roots, oldRoots ) )
					newRoots = roots;
				else
					newRoots = null;
				newModel = refresher.refreshModel( oldModel, newRoots, target, rootsChanged, paths, listener );
			}
			else
			{
				// With no paths and no full refresh, the cheaper updateWithDepth is used when the
				// roots are current and the needed commits are already present; otherwise
				// updateWithFilter recomputes for the roots.
				if( !rootsChanged && ModelUpdater.hasRequiredCommits( oldModel, roots ) )
					newModel = refresher.updateWithDepth( oldModel, target, oldState.limit, listener );
				else
					newModel = refresher.updateWithFilter( oldModel, roots, target, listener );
			}

			final Repository2 newRepo = Preconditions.checkNotNull( newModel.getRepository() );

			logRefreshStep( "finished", target );

			/*
			 * ...and provide GUI with new model.
			 */
			RefreshOutcome headInfo = new RefreshOutcome( newModel, (GuiUpdate) uiState ->
			{
				/*
				 * Request for refresh still valid?
				 */
				final GraphRoots shownRoots;
				final GraphFocus currentFocus;
				final boolean replacesNewer;
				synchronized( state )
				{
					final RefreshTarget currentTarget = state.getTarget();
					if( currentTarget.id != target.id )
					{
						LOG.info( "Dropping obsolete model refresh for " + newModel + ", stateModel=" + state.getModel() );
						logRefreshStep( "skipping from GUI", target );
						return;
					}

					currentFocus = target.revealFocus ? roots.getFocus() : null;
					shownRoots = roots;
					final ModelState newState = ModelState.of( newModel, shownRoots );
					// a dependent refresher's model landed meanwhile: its refreshers run again on this one
					replacesNewer = state.getModel() != oldModel;

					// The cleared target keeps this refresh's id, which lets setGraphRoots see
					// that the shown model matches the pending target.
					final RefreshTarget newTarget = RefreshTarget.empty( target.id );
					state.update( newState, newTarget, "runModelRefresh" );
				}

				logRefreshStep( "setting to GUI", target );
				GraphState.publish( newRepo, newModel.getStatus(), true );

				final Set models = currentFocus != null ? currentFocus.getNodes() : Collections.emptySet();
				final Revelation revelation;
				final ViewMode viewMode = target.viewMode;
				final Ref2 initialBranch = target.branch;
				// The revelation is chosen in priority order: the requested branch if it exists in
				// the new repository, then the focus nodes, then the focus resolved against the
				// new model, then only the view mode, else none.
				if( initialBranch != null && newRepo.findRef( initialBranch ) != null )
					revelation = Revelation.ofNode( new GraphNode( initialBranch ), viewMode );
				else if( models.size() > 0 )
					revelation = Revelation.of( models, viewMode );
				else if( currentFocus != null )
				{
					final Set newModels = newModel.resolveFocus( currentFocus );
					revelation = Revelation.of( newModels, viewMode );
				}
				else if( viewMode != null )
					revelation = Revelation.of( Collections.emptySet(), viewMode );
				else
					revelation = Revelation.NONE;

				LOG.debug( "new state (target " + target + "): " + shownRoots + ", revelation=" + revelation );

				notifyListeners( newModel, revelation, true, true );

				// Dependent refreshers start from iteration 0 when files were requested or when
				// another model had been installed since this refresh began.
				final boolean refreshFileStatus = target.files || replacesNewer;
				if( refreshFileStatus )
				{
					final List<IRefresher> dependents = List.of(
						new FileStatusRefresher( context ),
						new OperationsRefresher( operationsFactory ) );
					refreshDependents( newModel, dependents, 0 );
				}
			} );
			return headInfo;
		}
		catch( final CancelException cancel )
		{
			/*
			 * Model refresh was cancelled, just leave data unchanged.
			 */
			Path path;
			synchronized( state )
			{
				path = state.getModel().getLocation();
			}
			LOG.info( "refresh of " + path + " cancelled" );
			return new RefreshOutcome( null, null );
		}
		catch( final RepoException e )
		{
			logRefreshStep( "failed (" + e.getMessage() + ")", target );
			throw e;
		}
		finally
		{
			busyLimiter.unlock();
		}
	}

	@NotNull
	private ModelUpdater createRefresher( @NotNull ProcessContext uiContext )
	{
		final StatusFilter filter = new StatusFilter( StatusKind.untrackedMissing );
		final StatusMatcher matcher = StatusMatcher.of( filter );
		// The validator fails the repository-open check unless the license type is professional or
		// evaluation.
		final RepoOpenValidator repoOpenValidator = ( paths, options, name, owner, bare ) ->
		{
			final LicenseType type = repository.getLicenseManager().createViewModel().getType();
			Preconditions.checkState( type == LicenseType.professional || type == LicenseType.evaluation );
		};
		return new ModelUpdater( matcher, repository.getGitExecutable(), x -> Registry2.getInstance().forLayout( x ), repository.createAuthenticator( false, uiContext ), repository.getScheduler(), true, context.getDataSource(), true, repoOpenValidator, taskMonitor );
	}

	final void notifyListeners( GraphState model, @NotNull Revelation revelation, boolean doModelRefresh, boolean initialRefresh )
	{
		// Listeners are called in registration order on the calling thread.
		for( final Iterator iterator = listeners.iterator(); iterator.hasNext(); )
		{
			final GraphModelListener listener = (GraphModelListener) iterator.next();
			listener.notifyChanged( model, revelation, doModelRefresh, initialRefresh );
		}
	}

	/**
	 * Handles the refreshers head first: when the head has no base state it is dropped and the
	 * rest run at the same iteration; otherwise the whole list is submitted to the sequencer as
	 * one command. Once iteration reaches 10, the remaining names are logged and the chain stops.
	 */
	void refreshDependents( GraphState model, List refreshers, int iteration )
	{
		if( refreshers.isEmpty() )
			return;

		// The names of the head and all remaining refreshers are passed along for logging by the
		// command.
		final List<String> toRun = (List) refreshers.stream().map( dependency -> ( (IRefresher) dependency ).getName() ).collect( Collectors.toList() );

		if( iteration >= 10 )
		{
			LOG.warn( "Could not successfully refresh " + toRun + " within 10 iterations." );
			return;
		}

		final IRefresher currentRefresher = (IRefresher) refreshers.get( 0 );
		final Object baseState = currentRefresher.getBaseState( model );
		if( baseState == null )
		{
			/*
			 * No base state available, so skip this refresher.
			 */
			refreshDependents( model, refreshers.subList( 1, refreshers.size() ), iteration );
			return;
		}

		sequencer.submit( new DependentRefreshCommand( this, toRun, iteration, currentRefresher, model, baseState, refreshers ) );
	}


	private static void logRefreshStep( @NotNull String step, @NotNull RefreshTarget target )
	{
		// Returning early avoids building the message string when trace logging is off.
		if( !LOG.isTraceEnabled() )
			return;

		LOG.trace( "refreshing " + target.id + ": " + step + ": " + target );
	}
}
