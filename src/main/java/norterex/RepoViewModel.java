/*
 * Builds every panel of one repository window, wires their listeners to one another, and keeps
 * them in step with the graph model. Graph changes arrive through applyGraphState, which pushes
 * the new state into the navigation views, the log panel and the commit, index, files and
 * work-tree panels. Panel listeners call back into this model, but the busyDepth counter makes
 * them ignore changes the model makes itself, and most of them stop early while the view is
 * inactive. setActive installs or removes the panels in the view context, and dispose releases
 * them and the graph. setView and applyView track the current view mode and section and move focus
 * to the matching panel.
 */
package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepoViewModel implements IntegrateContext {

    /**
     * Serves as the key for viewState.isBusy in the busy check that the constructor hands to the
     * log and commit panels.
     */
    final CommitModel commitModel;

    private final Repository repository;

    final ViewContext viewContext;

    private final HistoryView history;

    private final RefsView refs;

    private final BranchesView branches;

    private final SelectionView selection;

    private final WorkTreeView workTree;

    private final CommitSelectionView commitSelection;

    private final IndexView index;

    private final LogPanel logPanel;

    private final FilesPanel filesPanel;

    private final StatusPanel status;

    @NotNull
    private final com.syntevo.norterex.AppContext appContext;

    private final ViewState viewState;

    private final WorkTreePanel workTreePanel;

    private final WorkTreeState workTreeState;

    private final CommitPanel commitPanel;

    private final DetailsPanel detailsPanel;

    /**
     * The progress panel's monitor also goes into the guarded view that backs the task runner.
     */
    final ProgressPanel progress;

    /**
     * Created only when the constructor receives RepoMode.cloning and null otherwise, which is why
     * setActive and dispose check it before use.
     */
    final CloneSupport cloneSupport;

    final GraphModel graph;

    final HistoryPanel historyPanel;

    private final ValueListener valueListener;

    /**
     * Receives the log panel's selected commits from syncCommitState and drives the files, status
     * and work-tree panels. The status panel's selection handler also calls it when an event
     * arrives.
     */
    final PanelSyncer syncer;

    private final ModeController modeController;

    /**
     * Receives this repository when a graph update resets the selection and the new commit belongs
     * to it.
     */
    private final Consumer repoConsumer;

    @NotNull
    private final Settings settings;

    /**
     * Kept in a field so that dispose can remove the same listener instance that was added to
     * viewState.
     */
    private final StateListener stateRefresher;

    private final TaskRunner monitor;

    /**
     * Null until setOperationQueue is called, and getOperationQueue fails its precondition before
     * then.
     */
    @Nullable
    private OperationQueue operationQueue;

    /**
     * True while this view's panels are installed in the view context, and changed only by
     * setActive.
     */
    boolean active;

    /**
     * Set first in dispose. applyGraphState returns early once it is true, so a graph notification
     * arriving after disposal reaches no panel.
     */
    volatile boolean disposed;

    /**
     * Starts as history and is changed only inside setView.
     */
    private ViewMode currentView;

    /**
     * Starts as directories and is changed only inside setView.
     */
    private ViewSection currentSection;

    /**
     * While greater than zero, panel listeners ignore changes made programmatically.
     */
    private int busyDepth;

    /**
     * Null for a ready repository. Only a null mode lets setActive start graph initialization and
     * lets applyAnchor pass the graph state on, and RepoMode.cloning makes the constructor create
     * cloneSupport.
     */
    @Nullable
    RepoMode mode;

    /**
     * Read only by isCloneRunning.
     */
    boolean deferred;

    public RepoViewModel(
            Repository repository,
            @Nullable RepoMode mode,
            ViewContext viewContext,
            com.syntevo.norterex.AppContext appContext,
            RepoEnvironment env,
            ViewState viewState,
            ViewSetup setup,
            @NotNull ViewOptions options,
            @NotNull GraphRoots graphRoots,
            CommitSource commitSource,
            ViewFormat x,
            @NotNull ProviderConnector providerConnector,
            @NotNull OperationsFactory graphSource,
            @NotNull Settings settings) {
        // The index passed to throwNullArgument selects the argument text in its message.
        if (options == null) {
            throwNullArgument(0);
        }
        if (graphRoots == null) {
            throwNullArgument(1);
        }
        if (providerConnector == null) {
            throwNullArgument(2);
        }
        if (graphSource == null) {
            throwNullArgument(3);
        }
        if (settings == null) {
            throwNullArgument(4);
        }
        // The initial mode and section are what setView compares against before it switches
        // anything.
        this.commitModel = new CommitModel();
        this.modeController = new ModeController();
        this.currentView = ViewMode.history;
        this.currentSection = ViewSection.directories;
        this.repository = repository;
        this.mode = mode;
        this.viewContext = viewContext;
        this.appContext = appContext;
        this.viewState = viewState;
        this.settings = settings;
        this.repoConsumer = env.getRepositoryConsumer();
        ProcessContext processContext = env.getProcessContext();
        this.valueListener = new DirectoryFilter(this, env, viewContext);
        this.progress = new ProgressPanel(viewContext.getProgressArea(), appContext.getUiSettings(), processContext);
        // The same guarded view is given to the task runner in two argument positions and to the
        // wait indicator bridge.
        GuardedRepoView guardedView = new GuardedRepoView(this, this.progress.getMonitor());
        RuntimeContext runtime = new RuntimeContext(env, processContext);
        this.monitor = new TaskRunner(appContext.getScheduler(), guardedView, guardedView, runtime);
        this.monitor.addBusyListener(new WaitIndicatorBridge(this, env, viewState, guardedView));
        ChangeTracker tracker = new ChangeTracker(appContext.getPreferences());
        // createSource reads this.settings and this.viewState, so it must run after those fields
        // are assigned above.
        GraphLoader loader = createSource(graphRoots, appContext);
        this.graph = new GraphModel(
                repository, appContext, this.monitor, providerConnector, graphSource, appContext.getScheduler(), loader, runtime, processContext);
        // Every graph change goes to applyGraphState. The isDeep flag becomes its resetSelection
        // argument, and isAsync is not used.
        this.graph
                .addChangeListener((GraphState newState, Revelation newCache, boolean isDeep, boolean isAsync) -> applyGraphState(newState, newCache, isDeep));
        ViewAction viewAction = () -> viewState.isBusy(this.commitModel);
        PanelFactory factory = new PanelFactory();
        this.logPanel = new LogPanel(
                this.graph, factory.create(viewContext.getLogArea()), viewState, tracker, this.modeController, appContext, viewAction, x);
        this.logPanel.setConfig(new LogPanelConfig(setup.getLogConfig()));
        this.logPanel.setActionRegistry(setup.getActions());
        this.historyPanel = new HistoryPanel(this.graph, this.logPanel, this.monitor, appContext, this.modeController, runtime, this.progress, this.valueListener);
        ContentCache cache = appContext.getFileCache();
        this.filesPanel = new FilesPanel(viewContext.getFilesArea(), cache, appContext.getPreferences());
        this.filesPanel.setActionGroup(setup.getActions().getActionGroup(com.syntevo.norterex.ActionIds.FILES_ACTION));
        this.filesPanel.setActions(setup.getFilesToolbar(), setup.getFilesMenu());
        // The layout supplier reads the graph model at call time, so the status panel always sees
        // the current layout, not the one at construction.
        this.status = new StatusPanel(
                factory.create(viewContext.getStatusArea()),
                appContext,
                options,
                this.logPanel.getSelectionProvider(),
                () -> this.graph.getModel().getLayout(),
                processContext,
                new CommitSelectionHandler(this));
        // The commit state is synced even while the view is inactive, but mode, status and actions
        // are only updated for the active view. Changes made while busyDepth is positive are
        // ignored.
        this.logPanel.addSelectionListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            this.syncCommitState();
            if (!this.active) {
                return;
            }
            this.updateMode(true);
            this.syncStatusState();
            viewState.updateActions();
        });
        // The three handlers navigate to a ref, a commit or a file, and each does nothing unless
        // both the data and node providers exist. Refs are followed only when they are branches or
        // pass isRemote(false).
        this.logPanel.setNavigationHandlers((Consumer<Ref2>) key -> {
            DataProvider data = viewState.getDataProvider();
            NodeProvider nodes = viewState.getNodeProvider();
            if (data != null && nodes != null && (key.isBranch() || key.isRemote(false))) {
                RefNavigator.navigateToRef(key, data.getRoot(), nodes, appContext, processContext);
            }
        }, (Consumer<ObjectKey>) key -> {
            DataProvider data = viewState.getDataProvider();
            NodeProvider nodes = viewState.getNodeProvider();
            if (data != null && nodes != null) {
                RefNavigator.navigateToCommit(key, data.getRoot(), nodes, appContext, processContext);
            }
        }, (Consumer<FilePathSpec>) key -> {
            DataProvider data = viewState.getDataProvider();
            NodeProvider nodes = viewState.getNodeProvider();
            if (data != null && nodes != null) {
                FileNavigator.navigateToFile(key, data.getRoot(), nodes);
            }
        });
        this.history = new HistoryView(
                this.modeController, commitSource, x, appContext.getLabelProvider(), appContext.getPreferences(), viewContext.getHistoryArea());
        this.refs = new RefsView(this.modeController, commitSource, tracker, x, appContext.getPreferences(), viewContext.getRefsArea());
        this.branches = new BranchesView(viewContext.getBranchesArea(), appContext);
        this.selection = new SelectionView(appContext.getRepositorySupport(), viewContext.getSelectionArea());
        this.workTreeState = new WorkTreeState();
        TreeCache treeCache = new TreeCache(appContext.getTreeSettings(), appContext.getPreferences());
        this.workTree = new WorkTreeView(factory.create(viewContext.getWorkTreeArea()), cache, treeCache, this.workTreeState, appContext.getPreferences());
        // Two toolbar and menu pairs are registered on the work tree, one after the other.
        this.workTree.setActions(setup.getWorkTreeToolbar(), setup.getWorkTreeMenu());
        this.workTree.setActions(setup.getWorkTreeExtraToolbar(), setup.getWorkTreeExtraMenu());
        this.workTree.setActionRegistry(setup.getActions());
        // Recording focus here lets applyWorkTreeView restore it to the files when no explicit
        // target is given.
        this.workTree.addFocusListener(() -> this.workTreeState.setFilesFocused());
        this.commitSelection = new CommitSelectionView(
                viewContext.getCommitSelectionArea(),
                treeCache,
                (BiConsumer<java.nio.file.Path, CommitInfo>) (root, commit) -> this.workTree.showCommit(root, commit)
        );
        this.commitSelection.setActions(setup.getCommitSelectionToolbar(), setup.getCommitSelectionMenu());
        this.index = new IndexView(viewContext.getIndexArea(), env.getIndexSupport());
        this.index.setActions(setup.getIndexActions());
        this.commitPanel = new CommitPanel(appContext, viewState, this.historyPanel, viewAction, env.getProcessContext(), factory.create(viewContext.getCommitArea()));
        // Focusing the commit panel marks the commit as focused and clears the work-tree
        // selection, which is the state applyWorkTreeView later restores.
        this.commitPanel.addFocusListener(() -> {
            this.workTreeState.setCommitFocused();
            this.workTree.deselect();
        });
        Platform platform = appContext.getPlatformSupport().getPlatform();
        DetailsDependencies deps = new DetailsDependencies(
                appContext.getIssueSupport(),
                this.monitor,
                appContext.getCommitFormatter(),
                appContext.getRepositorySupport().getClient(),
                appContext.getScheduler(),
                processContext);
        this.detailsPanel = new DetailsPanel(
                platform.getProviders().getAll(),
                graphRoots,
                appContext.getAvatars(),
                appContext.getDateFormat(),
                this.monitor,
                processContext,
                appContext.getPlatformSupport().getPlatform().getAccounts().getAll(),
                appContext.getAccountStore(),
                appContext.getUiSettings().getDetailsSettings(),
                deps,
                appContext.getRepositorySupport(),
                options,
                appContext.getNotifier(),
                viewContext.getDetailsArea());
        this.detailsPanel.setWorkTreeView(this.workTree);
        // Every action is added to the details panel, and global ones are also added to the work
        // tree and the commit panel.
        setup.registerActions(this.detailsPanel, processContext, (Consumer<AbstractAction>) action -> {
            this.detailsPanel.addAction(action);
            if (setup.isGlobal(action)) {
                this.workTree.addAction(action);
                this.commitPanel.addAction(action);
            }
        });
        this.detailsPanel.setActionRegistry(setup.getActions());
        this.workTreePanel = new WorkTreePanel(
                platform.getProviders().getAll(),
                graphRoots,
                appContext.getAvatars(),
                appContext.getDateFormat(),
                this.monitor,
                processContext,
                appContext.getPlatformSupport().getPlatform().getAccounts().getAll(),
                appContext.getAccountStore(),
                appContext.getUiSettings().getDetailsSettings(),
                deps,
                appContext.getRepositorySupport(),
                options,
                appContext.getNotifier(),
                viewContext.getWorkTreePanelArea());
        this.workTreePanel.setFilesPanel(this.filesPanel);
        // The syncer needs the files, status and work-tree panels built above. The status panel's
        // handler reads this field only when a selection event arrives.
        this.syncer = new PanelSyncer(this.filesPanel, this.status, this.workTreePanel, appContext, runtime);
        // Every action is added to the work-tree panel, and global ones are also added to the log
        // and files panels.
        setup.registerActions(this.workTreePanel, processContext, (Consumer<AbstractAction>) action -> {
            this.workTreePanel.addAction(action);
            if (setup.isGlobal(action)) {
                this.logPanel.addAction(action);
                this.filesPanel.addAction(action);
            }
        });
        this.cloneSupport = mode == RepoMode.cloning
                ? new CloneSupport(repository, viewContext.getCloneArea(), appContext.getScheduler(), runtime)
                : null;
        // This listener and the refs, branches and selection listeners below follow the same
        // steps. Each passes an empty previous selection, so refreshSelectionState always
        // invalidates the log panel, and then updates the mode without resetting the selection.
        this.history.addDoubleClickListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            if (!this.active) {
                return;
            }
            this.refreshSelectionState(Collections.emptySet());
            this.updateMode(false);
            viewState.updateActions();
        });
        this.refs.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            if (!this.active) {
                return;
            }
            this.refreshSelectionState(Collections.emptySet());
            this.updateMode(false);
            viewState.updateActions();
        });
        this.branches.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            if (!this.active) {
                return;
            }
            this.refreshSelectionState(Collections.emptySet());
            this.updateMode(false);
            viewState.updateActions();
        });
        this.selection.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            if (!this.active) {
                return;
            }
            this.refreshSelectionState(Collections.emptySet());
            this.updateMode(false);
            viewState.updateActions();
        });
        // The commit and details panels follow the work-tree content even while inactive, but
        // actions are refreshed only for the active view.
        this.workTree.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            this.syncCommitPanels();
            if (!this.active) {
                return;
            }
            viewState.updateActions();
        });
        // Index changes only refresh actions, and only while the view is active.
        this.index.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            if (!this.active) {
                return;
            }
            viewState.updateActions();
        });
        // The work-tree panel follows the files state even while inactive.
        this.filesPanel.addChangeListener(() -> {
            if (this.busyDepth > 0) {
                return;
            }
            this.syncFilesPanel();
            if (!this.active) {
                return;
            }
            viewState.updateActions();
        });
        // Applies the view state's panel state, view, section and target, then refreshes the log.
        // It has no effect while inactive.
        this.stateRefresher = () -> {
            if (!this.active) {
                return;
            }
            PanelState panelState = viewState.getPanelState();
            this.commitPanel.setState(panelState.first, panelState.second);
            this.setView(viewState.getView(), viewState.getSection(), viewState.getTarget());
            this.logPanel.refresh();
        };
        viewState.addListener(this.stateRefresher);
        this.history.setSelectedRef(new HistoryListener(this, setup));
        this.history.setSelectedCommits(setup.getHistoryToolbar(), setup.getHistoryMenu());
        this.refs.addFocusRequestListener(() -> this.logPanel.setFocus());
        this.refs.setActionGroup(setup.getActionGroup(com.syntevo.norterex.ActionIds.REFS_ACTION));
        this.refs.setActions(setup.getRefsToolbar(), setup.getRefsMenu());
        // The branches action is added only when the registry has one.
        AbstractAction action = setup.getActions().getAction(com.syntevo.norterex.ActionIds.BRANCHES_ACTION);
        if (action != null) {
            this.branches.addAction(action);
        }
        this.branches.setActions(setup.getBranchesActions());
    }

    public CommitModel getCommitModel() {
        return this.commitModel;
    }

    /**
     * disposed is set before any panel is released so that late graph changes are dropped, and the
     * state listener is removed before the panels it touches are disposed.
     */
    public void dispose() {
        this.disposed = true;
        this.viewState.removeListener(this.stateRefresher);
        this.graph.dispose();
        this.monitor.dispose();
        this.syncer.dispose();
        this.logPanel.dispose();
        this.filesPanel.dispose();
        this.status.dispose();
        this.workTreePanel.dispose();
        this.workTree.dispose();
        this.commitSelection.dispose();
        this.index.dispose();
        this.commitPanel.dispose();
        this.detailsPanel.dispose();
        this.history.dispose();
        this.refs.dispose();
        this.branches.dispose();
        this.selection.dispose();
        this.progress.dispose();
        // cloneSupport exists only in cloning mode.
        if (this.cloneSupport != null) {
            this.cloneSupport.dispose();
        }
        this.modeController.clear();
        ConfigFiles.release();
    }

    public Repository getRepository() {
        return this.repository;
    }

    /**
     * The window's queue of operations, on which the view's commands run.
     */
    void setOperationQueue(@NotNull OperationQueue operationQueue) {
        this.operationQueue = operationQueue;
    }

    /**
     * Fails the precondition if setOperationQueue has not been called yet.
     */
    @NotNull
    @Override
    public OperationQueue getOperationQueue() {
        return Preconditions.checkNotNull(this.operationQueue);
    }

    @NotNull
    @Override
    public ActionData getActionData() {
        return this.viewState;
    }

    /**
     * Always returns null.
     */
    @Nullable
    @Override
    public SubmoduleCallback getResources() {
        return null;
    }

    /**
     * The precondition makes two calls in a row with the same value fail, so activation and
     * deactivation must alternate.
     */
    public void setActive(boolean active) {
        Preconditions.check(active != this.active);
        this.active = active;
        if (!active) {
            // Deactivating installs an empty layout callback and deactivates the view state, but
            // the panel objects stay alive for later activation.
            this.viewContext.setContent((LayoutCallback) panel -> {
            });
            this.viewState.deactivate();
            return;
        }
        // The controls go in the order setPanels expects, with null for the clone control outside
        // cloning mode, followed by the controller's current mode and section and this view's
        // repository mode.
        this.viewContext.setPanels(
                this.history.getControl(),
                this.refs.getControl(),
                this.branches.getControl(),
                this.selection.getControl(),
                this.logPanel.getControl(),
                this.status.getControl(),
                this.filesPanel.getControl(),
                this.workTreePanel.getControl(),
                this.workTree.getControl(),
                this.commitSelection.getControl(),
                this.index.getControl(),
                this.commitPanel.getControl(),
                this.detailsPanel.getControl(),
                this.progress.getControl(),
                this.cloneSupport != null ? this.cloneSupport.getControl() : null,
                this.modeController.getMode(),
                this.modeController.getWtMode(),
                this.mode);
        this.viewContext.setRefsControl(this.refs.getFilterControl());
        // Current graph state is pushed to the view state and focus is set for the current view
        // before the view state is activated. The anchor is applied afterwards.
        GraphState id = this.graph.getModel();
        this.updateViewState(id);
        this.applyView(null);
        this.viewState.activate(this, this.modeController);
        this.applyAnchor(id);
        // Graph loading starts only for a ready repository, not during init or clone.
        if (this.mode == null) {
            this.graph.initialize(this.createStateConsumer());
        }
    }

    public void refresh(boolean full, @NotNull Collection filters, boolean silent) {
        if (filters == null) {
            throwNullArgument(5);
        }
        this.graph.refresh(full, filters, silent);
    }

    public HistoryPanel getHistoryPanel() {
        return this.historyPanel;
    }

    public ValueListener getRefsPanel() {
        return this.valueListener;
    }

    /**
     * After switching the view state to history, applyView focuses the log panel.
     */
    public void showHistory() {
        this.viewState.showView(ViewMode.history, null);
        this.applyView(null);
    }

    /**
     * Switching to the work tree focuses the commit panel directly, not the remembered work-tree
     * focus.
     */
    public void showWorkTree() {
        this.viewState.showView(ViewMode.wt, null);
        this.commitPanel.setFocus();
    }

    public LogState getLogPanel() {
        return this.logPanel.getState();
    }

    public FilesState getFilesPanel() {
        return this.filesPanel.getState();
    }

    public NodeSource getHistoryNodes() {
        return this.history.getNodes();
    }

    public NodeState getHistoryState() {
        return this.history.getNodeState();
    }

    public NodeSource getRefsNodes() {
        return this.refs.getNodes();
    }

    public NodeState getRefsState() {
        return this.refs.getNodeState();
    }

    public RepoStatus getStatusState() {
        return this.modeController.getStatus();
    }

    public ReflogSource getSelectionState() {
        return this.selection.getState();
    }

    public WorkTreeContent getWorkTree() {
        return this.workTree.getContent();
    }

    public IndexState getIndexState() {
        return this.index.getState();
    }

    @Nullable
    public CommitInfo getCurrentCommit() {
        return ((DetailsSource) this.detailsPanel).getSelectedCommit();
    }

    public void setSelectedCommit(@Nullable ObjectKey key) {
        this.logPanel.selectCommit(key);
    }

    /**
     * Outside the refs view a branch is tried in history first and falls back to refs. In the refs
     * view, or for a non-branch ref, refs is tried first and history is the fallback. Each
     * selectBranch receives a callback that switches to the view that found the ref. For example,
     * in history view with a branch, if history.selectBranch returns false, refs.selectBranch is
     * tried.
     */
    public void setSelectedRef(@NotNull Ref2 key) {
        if (key == null) {
            throwNullArgument(6);
        }
        if (this.currentView != ViewMode.refs && key.isBranch()) {
            if (!this.history
                    .selectBranch(key, () -> this.setView(ViewMode.history, null, null))) {
                this.refs.selectBranch(key, () -> this.setView(ViewMode.refs, null, null));
            }
        } else if (!this.refs.selectBranch(key, () -> this.setView(ViewMode.refs, null, null))) {
            this.history.selectBranch(key, () -> this.setView(ViewMode.history, null, null));
        }
    }

    /**
     * The new operation gets this model in two argument positions together with RepoMode.initing.
     */
    public InitTask createInitTask(@NotNull Runnable task) {
        if (task == null) {
            throwNullArgument(7);
        }
        return new InitOperation(this, RepoMode.initing, task, this);
    }

    /**
     * The new operation gets this model in two argument positions together with RepoMode.cloning.
     */
    public CloneTask createCloneTask(@NotNull Runnable task) {
        if (task == null) {
            throwNullArgument(8);
        }
        return new CloneOperation(this, RepoMode.cloning, task, this);
    }

    /**
     * cloneSupport exists only when this view was built in cloning mode, so this must only be
     * called for such a view.
     */
    public void setCloneListener(@NotNull CloneListener listener) {
        if (listener == null) {
            throwNullArgument(9);
        }
        this.cloneSupport.setListener(listener);
    }

    @Nullable
    public Integer indexOfCommit(@NotNull CommitInfo commit) {
        if (commit == null) {
            throwNullArgument(10);
        }
        return this.detailsPanel.indexOf(commit);
    }

    @Nullable
    public Integer indexOfWorkTreeItem(@NotNull CommitInfo item) {
        if (item == null) {
            throwNullArgument(11);
        }
        return this.workTreePanel.indexOf(item);
    }

    /**
     * Returns true whenever mode is null. Otherwise it returns true only when the deferred field
     * is set and the argument is false. For example, with mode cloning and deferred true,
     * isCloneRunning(false) is true and isCloneRunning(true) is false.
     */
    public boolean isCloneRunning(boolean deferred) {
        return this.mode == null || this.deferred && !deferred;
    }

    public boolean isWorkTreeBusy() {
        return this.filesPanel.isBusy();
    }

    /**
     * The returned consumer skips a graph state without a layout. Otherwise it loads that layout
     * with this view's settings and the process context it is given.
     */
    @NotNull
    final BiConsumer createStateConsumer() {
        BiConsumer consumer = (BiConsumer<GraphState, ProcessContext>) (id, processContext) -> {
            GraphLayout layout = id.getLayout();
            if (layout == null) {
                return;
            }
            LayoutLoader.load(
                    layout,
                    this.appContext.getGraphSettings(),
                    this.settings,
                    this.appContext.getStorage(),
                    this.appContext.getNotifier(),
                    this.appContext.getScheduler(),
                    processContext);
        };
        if (consumer == null) {
            throwNullArgument(12);
        }
        return consumer;
    }

    /**
     * Only a ready repository (null mode) publishes its graph state to the view state. During init
     * or clone, null is published instead.
     */
    private void applyAnchor(GraphState setup) {
        this.viewState.setGraphState(this.mode == null ? setup : null);
    }

    private void applyGraphState(@NotNull GraphState setup, @NotNull Revelation cache, boolean resetSelection) {
        if (setup == null) {
            throwNullArgument(13);
        }
        if (cache == null) {
            throwNullArgument(14);
        }
        // Notifications arriving after dispose are dropped before any panel is touched.
        if (this.disposed) {
            return;
        }
        // While busyDepth is raised, every panel listener returns at once, so the updates below do
        // not feed back into this model.
        this.busyDepth++;
        // The focus is captured before the views are updated, so it can be resolved against the
        // new state below.
        Focus focus = this.modeController.getFocus();
        Set set;
        try {
            // The controller records the panels' selections before the views are refreshed, and
            // records them again at the end once the views hold the new state.
            this.modeController.updateUiState(this.logPanel.getState(), this.history.getNodes(), this.refs.getNodes(), this.branches.getState(), this.selection.getState());
            this.modeController.updateFromModel(setup, cache.getSnapshot());
            this.refs.update(setup, resetSelection);
            this.history.update(setup, resetSelection);
            this.branches.update(setup, resetSelection);
            this.selection.update(setup, resetSelection);
            set = focus != null ? setup.resolveNodes(focus) : Collections.emptySet();
            this.modeController.updateFocus(this.history.getNodes(), this.refs.getNodes(), this.branches.getState(), this.selection.getState());
            this.logPanel.sync();
            this.logPanel.update(setup, cache, resetSelection);
            this.syncCommitState();
            // Only deep changes reset the files, commit selection, index and commit panels.
            if (resetSelection) {
                this.syncFilesPanel();
                CommitInfo commit = setup.getCommit();
                this.updateSelection(commit);
                // The repository consumer is notified only when the new commit's repository id
                // belongs to this repository.
                if (commit != null && this.repository.owns(commit.getRepositoryId())) {
                    this.repoConsumer.accept(this.repository);
                }
                this.syncCommitPanels();
            }
            this.modeController.updateUiState(this.logPanel.getState(), this.history.getNodes(), this.refs.getNodes(), this.branches.getState(), this.selection.getState());
            this.modeController.reset();
            this.logPanel.sync();
        } finally {
            // busyDepth must return to zero before the steps below, because refreshSelectionState
            // checks that it is zero.
            this.busyDepth--;
        }
        if (this.active) {
            this.updateViewState(setup);
            // The selection is refreshed only when a navigation control has focus. Passing the
            // pre-update nodes skips the log invalidation when the focus resolves to the same
            // nodes as before.
            if (this.hasFocusedControl()) {
                this.refreshSelectionState(set);
            }
            this.applyAnchor(setup);
        }
    }

    /**
     * History and refs controls are used directly, while the branches and selection controls may
     * be null and are skipped when they are.
     */
    private boolean hasFocusedControl() {
        Control control = this.branches.getControl();
        Control control1 = this.selection.getControl();
        return Metrics.isFocused(this.history.getControl())
                || Metrics.isFocused(this.refs.getControl())
                || control != null && Metrics.isFocused(control)
                || control1 != null && Metrics.isFocused(control1);
    }

    /**
     * Raises busyDepth so that listeners fired by the syncer do not re-enter. When the log has no
     * graph state, layout and repository state are passed as null.
     */
    private void syncCommitState() {
        this.busyDepth++;
        try {
            LogState logState = this.getLogPanel();
            GraphState id = logState.getGraphState();
            GraphLayout layout = id != null ? id.getLayout() : null;
            RepoState repo = id != null ? id.getRepoState() : null;
            this.syncer.update(logState.getSelectedCommits(), layout, repo);
        } finally {
            this.busyDepth--;
        }
    }

    /**
     * The commit selection view and the index view always receive the same commit, which may be
     * null.
     */
    private void updateSelection(@Nullable CommitInfo selected) {
        this.commitSelection.setCommit(selected);
        this.index.setCommit(selected);
    }

    /**
     * The commit and details panels both receive the work-tree content, with listeners muted by
     * busyDepth.
     */
    private void syncCommitPanels() {
        this.busyDepth++;
        try {
            WorkTreeContent content = this.workTree.getContent();
            this.commitPanel.setContent(content);
            this.detailsPanel.setContent(content);
        } finally {
            this.busyDepth--;
        }
    }

    /**
     * The work-tree panel receives the files panel's state, with listeners muted by busyDepth.
     */
    private void syncFilesPanel() {
        this.busyDepth++;
        try {
            FilesState files = this.filesPanel.getState();
            this.workTreePanel.setFiles(files);
        } finally {
            this.busyDepth--;
        }
    }

    /**
     * The branches view receives the controller's status, with listeners muted by busyDepth.
     */
    private void syncStatusState() {
        this.busyDepth++;
        try {
            this.branches.setStatus(this.modeController.getStatus());
        } finally {
            this.busyDepth--;
        }
    }

    /**
     * Must run with busyDepth at zero, so only listeners that have passed their own busy check
     * call it.
     */
    private void updateMode(boolean resetSelection) {
        Preconditions.check(this.busyDepth == 0);
        this.modeController.updateSelections(this.getLogPanel(), this.history.getNodes(), this.refs.getNodes(), this.branches.getState(), resetSelection);
        this.modeController.reset();
    }

    /**
     * Recomputes the focus from the navigation views, then invalidates the log panel unless the
     * caller passed a non-empty set equal to the nodes the new focus resolves to. An empty set,
     * which every change listener passes, always invalidates. A null focus resolves to null, which
     * never equals a non-empty set.
     */
    private void refreshSelectionState(@NotNull Set previousSelection) {
        if (previousSelection == null) {
            throwNullArgument(15);
        }
        Preconditions.check(this.busyDepth == 0);
        GraphState id = this.graph.getModel();
        this.modeController.setFocus(this.history.getNodes(), this.refs.getNodes(), this.branches.getState(), this.selection.getState());
        if (previousSelection.size() >= 1) {
            Focus focus = this.modeController.getFocus();
            if (Objects.equals(previousSelection, focus != null ? id.resolveNodes(focus) : null)) {
                return;
            }
        }
        this.logPanel.invalidate();
    }

    /**
     * Counts the work-tree changes among the commit's file statuses. For example, five statuses of
     * which two match isWorkTreeChange give setModifiedState(true, 2), and no commit gives (false,
     * 0). The view then switches if the controller asks for a target mode or section.
     */
    private void updateViewState(@NotNull GraphState setup) {
        if (setup == null) {
            throwNullArgument(16);
        }
        if (!this.active) {
            return;
        }
        CommitInfo commit = setup.getCommit();
        Set set = commit != null ? commit.getFileStatuses() : Collections.emptySet();
        int changedCount = 0;
        for (StatusChange item : (Set<StatusChange>) set) {
            if (StatusMatcher.isWorkTreeChange(item)) {
                changedCount++;
            }
        }
        this.viewContext.setModifiedState(commit != null && commit.getFileStatuses().size() > 0, changedCount);
        ViewMode view = this.modeController.getTargetMode();
        ViewSection section = this.modeController.getTargetWtMode();
        // setView requires a mode whenever a section is given, so a target section without a
        // target mode fails its precondition.
        if (view != null || section != null) {
            this.setView(view, section, null);
        }
    }

    private void setView(@Nullable ViewMode currentView, @Nullable ViewSection target, @Nullable ViewTarget source) {
        Preconditions.check(currentView != null || target == null);
        // When nothing changes, focus is reapplied only if a target is given. A repeated call with
        // the current mode and section and no target does nothing.
        if ((currentView == null || currentView == this.currentView)
                && (target == null || target == this.currentSection)) {
            if (source != null) {
                this.applyView(source);
            }
            return;
        }
        if (currentView != null) {
            this.currentView = currentView;
        }
        if (target != null) {
            this.currentSection = target;
        }
        // An actual switch updates the view context, invalidates the log panel and moves focus,
        // even when the target is null.
        this.viewContext.setView(this.currentView, this.currentSection);
        this.logPanel.invalidate();
        this.applyView(source);
    }

    /**
     * History, stashes and reflog focus the log panel, and refs focuses the refs view. These four
     * accept only a null or graph target. Any other mode throws.
     */
    private void applyView(@Nullable ViewTarget source) {
        if (this.currentView == ViewMode.wt) {
            this.applyWorkTreeView(source);
        } else if (this.currentView == ViewMode.history) {
            Preconditions.check(source == null || source == ViewTarget.graph);
            this.logPanel.setFocus();
        } else if (this.currentView == ViewMode.refs) {
            Preconditions.check(source == null || source == ViewTarget.graph);
            this.refs.setFocus();
        } else if (this.currentView == ViewMode.stashes) {
            Preconditions.check(source == null || source == ViewTarget.graph);
            this.logPanel.setFocus();
        } else if (this.currentView == ViewMode.reflog) {
            Preconditions.check(source == null || source == ViewTarget.graph);
            this.logPanel.setFocus();
        } else {
            throw new IllegalTimestampException();
        }
    }

    /**
     * With a target, wtFiles shows and focuses the files, commit focuses the commit panel, and any
     * other target throws. Without a target, the focus recorded in workTreeState is restored.
     */
    private void applyWorkTreeView(@Nullable ViewTarget source) {
        Preconditions.check(this.currentView == ViewMode.wt);
        if (source != null) {
            if (source == ViewTarget.wtFiles) {
                this.workTreeState.setFilesFocused();
                this.workTree.showFiles();
            } else {
                if (source != ViewTarget.commit) {
                    throw new NonUniqueKeyException("unexpected " + source);
                }
                this.workTreeState.setCommitFocused();
                this.commitPanel.setFocus();
            }
            return;
        }
        if (this.workTreeState.isFilesFocused()) {
            this.workTree.setFocus();
        } else {
            this.commitPanel.setFocus();
        }
    }

    @NotNull
    private GraphLoader createSource(@NotNull GraphRoots graphRoots, @NotNull com.syntevo.norterex.AppContext appContext) {
        if (graphRoots == null) {
            throwNullArgument(17);
        }
        if (appContext == null) {
            throwNullArgument(18);
        }
        // graphRoots fills two argument positions, and the view state's graph options are read
        // here, at construction.
        return new GraphLoader(
                new GraphSourceCallback(this),
                appContext.getRefCache(),
                graphRoots,
                graphRoots,
                appContext.getGraphSettings(),
                this.settings,
                appContext.getStorage(),
                appContext.getFilters(),
                appContext.getNotifier(),
                appContext.getAccountStore(),
                appContext.getScheduler(),
                this.viewState.getGraphOptions());
    }

    private static void throwNullArgument(int parameterIndex) {
        String message;
        switch (parameterIndex) {
            case 12:
                message = "@NotNull method must not return null";
                break;
            default:
                message = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        int segment;
        switch (parameterIndex) {
            case 12:
                segment = 0;
                break;
            default:
                segment = 1;
                break;
        }
        // For index 12 the array is empty, which matches the message with no placeholder.
        Object[] segments = new Object[segment];
        switch (parameterIndex) {
            case 1:
                segments[0] = "8";
                break;
            case 2:
                segments[0] = "11";
                break;
            case 3:
                segments[0] = "12";
                break;
            case 4:
                segments[0] = "13";
                break;
            case 5:
            case 14:
            case 18:
                segments[0] = "1";
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 13:
            case 15:
            case 16:
            case 17:
                segments[0] = "0";
                break;
            case 12:
                break;
            default:
                segments[0] = "7";
                break;
        }
        String formatted = String.format(message, segments);
        RuntimeException ex;
        switch (parameterIndex) {
            case 12:
                ex = new IllegalStateException(formatted);
                break;
            default:
                ex = new IllegalArgumentException(formatted);
                break;
        }
        throw ex;
    }
}
