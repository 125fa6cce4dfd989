/*
 * Refreshes the in-memory model of a repository and returns a new GraphState; each public method
 * opens a RepositoryHandle for the state's location and releases it in a finally block.
 * refreshModel rebuilds the layout, the build, pull-request and history data, and the commit
 * graph. The working-tree CommitResult is computed either inline or on the executor, with a
 * Semaphore and two ResponseTransform holders carrying the result or RepoException back to the
 * calling thread. computeGraphState builds up to three graph layers (base, stash, focus). It
 * reuses a layer from the previous GraphResult when that layer's request is equal and the build
 * info, traversal options and normalized ref filter match.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelUpdater {
    /**
     * Receives the timing summary of each refreshModel call, debug lines whenever a graph layer is
     * rebuilt, the node count of distance walks, and interruption errors.
     */
    private static final Logger log = LoggerFactory.getLogger("norterex.std.model.refresh");
    @NotNull private final StatusMatcher refs;
    @NotNull private final RepositoryOpener repositoryOpener;
    @NotNull private final GraphBuilder graphBuilder;
    @NotNull private final ProcessCommand repoSettings;
    @NotNull private final Executor executor;
    /**
     * Working-tree commits run on the executor only when this is true, a spec is given and the
     * path collection is non-empty; otherwise they run on the calling thread.
     */
    private final boolean parallel;
    @NotNull private final ProviderDataSource dataProvider;
    /**
     * Passed to the WorkTreeCollector to turn its cache use on or off.
     */
    private final boolean useCache;
    /**
     * Used only when GraphBuildInfo is created in refreshModel.
     */
    @NotNull private final RepoOpenValidator ruleSet;
    /**
     * Receives a REFRESH event only when refreshModel computed a new working-tree CommitResult.
     */
    @NotNull private final RepositoryNotifier notifier;


    @NotNull
    public static Repository4 loadRepository(@NotNull Repository3 repository, @NotNull StoreOptions options) throws RepoException
    {
        // Needs no instance state; a RepoException raised while opening reaches the caller
        // unchanged.
        return Repository4.openWithOptions(repository, options, true, false);
    }

    /**
     * Returns true only when the state's roots equal the filter, all four model parts exist, the
     * graph's ref index holds exactly the objects the filter's refs resolve to, and every commit
     * the selector forces is a node in the graph. Example: if the filter refs resolve to {A, B}
     * but the index holds only {A}, the result is false.
     */
    public static boolean isModelCurrent(@NotNull GraphState state, @NotNull GraphRoots filter) {
        if(!GraphRoots.isEqual(state.getRoots(), filter))
            return false;
        GraphBuildInfo ig = state.getGraphBuildInfo();
        Repository2 graph = state.getRepository();
        GraphLayout gl = state.getLayout();
        PullRequestInfo pull = state.getPullRequestInfo();
        // A missing part means the model was never fully built, so it cannot be current.
        if (!(ig != null && graph != null && gl != null && pull != null))
            return false;
        Set<ObjectKey> keysInGraph = graph.getRefIndex().getKeys();
        Repository4 h = gl.getRefs();
        Set<RefEntry> filterSet = filter.getRefs(h, pull, state.getRepositoryData(), state.getPullRequestState());
        // Refs that lookupObject cannot resolve are dropped, so a dangling ref does not by itself
        // make the sets differ.
        Set<ObjectKey> keysInRepo = filterSet.stream().map(f -> h.lookupObject(f.getRef())).filter(u -> u != null).collect(Collectors.toSet());
        // Set equality means both an extra key and a missing key mark the model as out of date.
        if (!Objects.equals(keysInGraph, keysInRepo))
            return false;
        RefSelector selector = filter.getRefSelector();
        if (selector == null) {
            return true;
        }
        // Forced commits are resolved through the state's build info, and a single absent node is
        // enough to return false.
        for (ObjectKey u : RefUtil.getCommits(selector.getRefs(ig)))
            if (graph.getNode(u) == null)
                return false;
        return true;
    }

    /**
     * A weaker check than isModelCurrent: roots and ref keys are not compared, and only the
     * selector's context refs must have nodes in the graph.
     */
    public static boolean hasRequiredCommits(@NotNull GraphState state, @NotNull GraphRoots filter) {
        Repository2 graph = state.getRepository();
        if (graph == null)
            return false;
        RefSelector selector = filter.getRefSelector();
        if (selector == null)
            return true;
        for (ObjectKey u : RefUtil.getCommits(selector.getContextRefs()))
            if (graph.getNode(u) == null)
                return false;
        return true;
    }

    public ModelUpdater(@NotNull StatusMatcher refs, @NotNull RepositoryOpener repositoryOpener,
        @NotNull GraphBuilder graphBuilder, @NotNull ProcessCommand repoSettings,
        @NotNull Executor executor, boolean parallel, @NotNull ProviderDataSource dataProvider,
        boolean useCache, @NotNull RepoOpenValidator ruleSet, @NotNull RepositoryNotifier notifier)
    {
        this.refs = refs;
        this.repositoryOpener = repositoryOpener;
        this.graphBuilder = graphBuilder;
        this.repoSettings = repoSettings;
        this.executor = executor;
        this.parallel = parallel;
        this.dataProvider = dataProvider;
        this.useCache = useCache;
        this.ruleSet = ruleSet;
        this.notifier = notifier;
    }

    @SneakyThrows
    public GraphState update(@NotNull GraphState state, @NotNull RefreshTarget updateMode) {
        // Precondition: the state must not already carry a view.
        Assert.check(state.getRepoView() == null);
        Path repoLocation = state.getLocation();
        // Uses the DEFAULT reachability policy here, unlike the other methods, which ask the
        // settings for a per-location policy.
        RepositoryHandle repo = repositoryOpener.open(repoLocation, ReachabilityPolicy.DEFAULT);
        try {
            return GraphState.withView(state, RepoView.create(repo), updateMode);
        } finally {
            // The handle is released even when creating the view throws.
            repo.release();
        }
    }

    @SneakyThrows
    public GraphState refreshModel(@NotNull GraphState oldState, @Nullable GraphRoots spec,
        @NotNull RefreshTarget updateMode, boolean firstTime, @NotNull Collection wtPathsWithDepth,
        @NotNull ProgressMonitor workStatus)
    {
        // A single RefreshContext is shared by the layout, the build info and the working-tree
        // computation, including the background task.
        RefreshContext h = new RefreshContext(RepoContextSettings.of(repoSettings));

        Path repoLocation = oldState.getLocation();
        RepositoryHandle repoHandle = repositoryOpener.open(repoLocation, repoSettings.getReachabilityPolicy(repoLocation));
        try {
            long t1 = System.currentTimeMillis();
            Repository3 repository3 = repoHandle.getRepository();
            WorkingTree ag = repoHandle.hasWorkingTree() ? repoHandle.getWorkingTree() : null;
            GraphLayout gl = GraphLayout.create(oldState.getLocation(), repoHandle, ag, h,
                repoSettings.getSettings(), false);
            // SVN layouts are rejected before any other work is done.
            if(gl.isSvn()) {
                throw new RepoException("Can't open SVN repository in the Standard window.",
                "When working with SVN repositories, please use NorteRex's other windows.");
            }
            ConfigScope2 config = repository3.getOptions();

            // The two holders pass the background task's result or RepoException to this thread;
            // on the inline path only wd is set.
            ResponseTransform wd = new ResponseTransform();
            ResponseTransform wtError = new ResponseTransform();
            Semaphore wait;
            if (ag != null) {
                if (parallel && spec != null && wtPathsWithDepth.size() > 0) {
                    wait = new Semaphore(0);
                    executor.execute(() -> {
                        // The background task opens its own Repository3 from the same work tree,
                        // admin path, config and filter config instead of sharing repository3
                        // across threads; try-with-resources closes it.
                        try (Repository3 repo2 = Repository3.openWithFilter(
                            repository3.getWorkTreeDir(),
                            repository3.getAdminPath(),
                            config,
                            repository3.getFilterConfig()))
                        {
                            wd.set(computeCommits(oldState, wtPathsWithDepth,
                                gl, repo2, repositoryOpener, h, ag, repoSettings,
                                refs, workStatus, useCache));
                        } catch (RepoException e) {
                            // Only RepoException is captured, and it is rethrown on the calling
                            // thread after the graph work is done.
                            wtError.set(e);
                        } finally {
                            wait.release();
                        }
                    });
                } else {
                    // On this path a RepoException propagates directly, and the handle is still
                    // released by the outer finally.
                    CommitResult wdView = computeCommits(oldState,
                        wtPathsWithDepth, gl, repository3, repositoryOpener, h,
                        ag, repoSettings, refs, workStatus, useCache);
                    wd.set(wdView);
                    wait = null;
                }
            } else {
                wait = null;
            }

            RepoType repoFinalType = gl.getType();
            // Build info, pull-request data and the graph are computed only for REGULAR or BARE
            // layouts; for any other type they stay null when passed to GraphState.update.
            boolean noPathRepo = repoFinalType == RepoType.REGULAR || repoFinalType == RepoType.BARE;
            GraphBuildInfo igi = null;
            PullRequestInfo pri = null;
            RepositoryData repositoryData = null;
            PullRequestUsers pullRequestUsers = null;
            GraphResult gstate = null;
            ExtraInfo ei = null;
            ReflogInfo reflogInfo = null;
            // Starting from the old values lets them pass through unchanged when the block below
            // does not run.
            PullRequestState prState = oldState.getPullRequestState();
            HistoryState historyState = oldState.getHistoryState();

            if (noPathRepo)
            {
                // Rebuilt when a spec is given or when no build info exists yet. The order matters
                // because each create call consumes earlier results: igi, then pri, then
                // repositoryData, then users, extra info and reflog.
                if(spec != null || oldState.getGraphBuildInfo() == null)
                {
                    igi = GraphBuildInfo.create(gl, spec, repository3, h, graphBuilder, oldState.getGraphBuildInfo(), ruleSet);
                    pri = PullRequestInfo.create(gl, igi, repository3);
                    repositoryData = RepositoryData.create(gl, pri);
                    pullRequestUsers = PullRequestUsers.create(pri, repositoryData);
                    ei = ExtraInfo.create(gl, igi, repositoryData, repository3);
                    reflogInfo = ReflogInfo.create(igi, repository3);
                    // The spec is resolved against the fresh build info, pull-request info and
                    // state; a null spec stays null.
                    spec = spec != null ? spec.resolve(igi.repository, pri, repositoryData, prState) : null;
                    RepositoryInfo data = dataProvider.getData(gl);
                    ObjectIndex repoInfo = gl.getRefs().getIndex();
                    // When the provider returns no data, both the repository id and the remote
                    // repo passed on are null.
                    prState = PullRequestState.buildFrom(repoInfo, repository3, prState, pri,
                    data != null ? data.repositoryId : null, PullRequestState.findUser(data != null ? data.remoteRepo : null));
                    historyState = HistoryState.update(repoInfo, historyState);
                    if (data != null && data.currentUser != null) {
                        prState = PullRequestState.withUser(data.currentUser, data.pullRequests, prState);
                    }
                }

                // Without a spec no graph is built and gstate stays null. The first load uses
                // initial limits; later loads use extend(0), which adds no depth.
                if (spec != null)
                {
                    gstate = computeGraphState(spec, firstTime ?
                       GraphLimits.initial() :
                       GraphLimits.extend(0), oldState.getGraphResult(),
                        pri, repositoryData, igi, prState, repository3, workStatus);
                }
            }
            // Joins the background task before its holders are read. An interruption is only
            // logged, and execution then continues.
            if(wait != null) {
                try {
                    wait.acquire();
                } catch (InterruptedException e) {
                    log.error(e.getMessage());
                }
            }

            // Rethrowing here discards the graph work done above; the handle is still released.
            RepoException itemErrorstderror = (RepoException) wtError.get();
            if (itemErrorstderror != null)
                throw itemErrorstderror;
            CommitResult storeit = (CommitResult) wd.get();
            // Falls back to the old commit result when none was computed in this call.
            CommitResult newStoreIt = storeit != null ? storeit : oldState.getCommitResult();
            GraphState newState = GraphState.update(oldState, gl, newStoreIt,
                gstate, igi, pri,
                repositoryData != null ? (newStoreIt != null ? repositoryData : RepositoryData.EMPTY) : null,
                pullRequestUsers, ei, reflogInfo, prState, historyState, updateMode);

            // Example: t1 = 1000 and t2 = 1350 log "took 350ms".
            long t2 = System.currentTimeMillis();
            StringBuilder dbgm = new StringBuilder();
            dbgm.append("Model update for ");
            dbgm.append(newState);
            dbgm.append(" took ");
            dbgm.append(t2 - t1);
            dbgm.append("ms");
            if (reflogInfo != null) {
                dbgm.append(", reflog [");
                dbgm.append("processed=");
                dbgm.append(reflogInfo.getProcessedCount());
                dbgm.append(";");
                dbgm.append("skipped=");
                dbgm.append(reflogInfo.getSkippedCount());
                dbgm.append("]");
            }
            dbgm.append(": ");
            dbgm.append("commits=");
            // Logs whether the resolved spec was non-null, that is, whether a graph was requested.
            dbgm.append(spec != null);
            dbgm.append(", ");
            dbgm.append("wtPathsWithDepth=");
            dbgm.append(wtPathsWithDepth.size());
            log.info(dbgm.toString());
            // Listeners hear about the refresh only when working-tree commits were recomputed in
            // this call.
            if(storeit != null) {
                RepositoryEvents.fireChanged(notifier, OperationType.REFRESH, repoHandle, gl);
            }
            return newState;
        } finally {
            repoHandle.release();
        }
    }

    /**
     * Rebuilds only the graph for a new filter and reuses the stored pull-request, repository and
     * PR state. The old state comes back unchanged when build or pull-request info is missing.
     */
    public GraphState updateWithFilter(@NotNull GraphState oldState, @NotNull GraphRoots filter,
        @NotNull RefreshTarget updateMode, @NotNull ProgressMonitor workStatus) throws RepoException
    {
        PullRequestInfo pullRequestInfo = oldState.getPullRequestInfo();
        GraphBuildInfo graphBuildInfo = oldState.getGraphBuildInfo();
        if (graphBuildInfo == null || pullRequestInfo == null)
            return oldState;

        Path repoLocation = oldState.getLocation();
        RepositoryHandle repoHandle = repositoryOpener.open(repoLocation, repoSettings.getReachabilityPolicy(repoLocation));
        try {
            Repository3 repository3 = repoHandle.getRepository();
            // Applies the filter to the existing build info before computeGraphState reads it.
            GraphBuildInfo.update(filter, repository3, graphBuildInfo);
            // Initial limits are used, so the graph is sized as for a first load of this filter;
            // unchanged layers may still be reused from the old result.
            GraphResult updatedGraph = computeGraphState(filter, GraphLimits.initial(),
                oldState.getGraphResult(), pullRequestInfo, oldState.getRepositoryData(),
                graphBuildInfo, oldState.getPullRequestState(), repository3, workStatus);
            return GraphState.withGraph(oldState, updatedGraph, pullRequestInfo, updateMode);
        } finally {
            repoHandle.release();
        }
    }

    /**
     * Extends the existing graph by depth using its own stored filter. It returns the old state
     * when build info, pull-request info or the graph result is missing.
     */
    public GraphState updateWithDepth(@NotNull GraphState oldState,
        @NotNull RefreshTarget updateMode, int depth, @NotNull ProgressMonitor workStatus) throws RepoException
    {
        PullRequestInfo pullRequestInfo = oldState.getPullRequestInfo();
        GraphBuildInfo graphBuildInfo = oldState.getGraphBuildInfo();
        if (graphBuildInfo == null || pullRequestInfo == null)
            return oldState;

        GraphResult updatedGraph = oldState.getGraphResult();
        if (updatedGraph == null)
            return oldState;

        Path repoLocation = oldState.getLocation();
        RepositoryHandle repoHandle = repositoryOpener.open(repoLocation, repoSettings.getReachabilityPolicy(repoLocation));

        try {
            Repository3 repository3 = repoHandle.getRepository();
            // GraphLimits.extend(depth) lets computeGraphState, when the limits are not from
            // scratch, force every commit of the previous focus graph and cap new commits at
            // additionalCommits.
            updatedGraph = computeGraphState(updatedGraph.getFilter(),
                GraphLimits.extend(depth), updatedGraph, pullRequestInfo,
                oldState.getRepositoryData(),graphBuildInfo, oldState.getPullRequestState(),
                repository3, workStatus);
            return GraphState.withGraph(oldState, updatedGraph, pullRequestInfo, updateMode);
        } finally {
            repoHandle.release();
        }
    }

    /**
     * Runs two phases with one collector: collect gathers the working-tree state from the previous
     * result, or from an empty one created for this location, and refresh then updates that
     * collected result.
     */
    @NotNull
    private static CommitResult computeCommits(@NotNull GraphState oldState,
        @NotNull Collection wtPathsWithDepth,
        @NotNull GraphLayout gl, @NotNull Repository3 repository3,
        RepositoryOpener opener, @NotNull RefreshContext context,
        @NotNull WorkingTree workingTree, @NotNull ProcessCommand repoSettings,
        @NotNull StatusMatcher refs, @NotNull ProgressMonitor workStatus, boolean useCache) throws RepoException
    {
        CacheSettings cacheSettings = oldState.getGraphHolder().getGraph();
        // Permanent cache mode with cache settings taken from the old state's graph holder; the
        // last argument is left null.
        WorkTreeCollector collector = new WorkTreeCollector(CacheMode.permanent,
            refs, context, repoSettings, useCache, cacheSettings, null);
        CommitSource source = CommitSource.of(new RepoPath(oldState.getLocation()));
        CommitResult previousResult = oldState.getCommitResult();
        if(previousResult == null)
            previousResult = CommitResult.create(source, null);
        CommitResult oldResult = collector.collect(source, gl, workingTree, wtPathsWithDepth, previousResult, repository3, workStatus);
        return collector.refresh(oldResult, opener, cacheSettings, wtPathsWithDepth, workStatus);
    }

    // Builds the base graph for the filter, then adds stashes on top of it, then the focused commits,
    // reusing graphs of the previous result where the request did not change.
    private static GraphResult computeGraphState(@NotNull GraphRoots filter,
        @NotNull GraphLimits graphLimits, @Nullable GraphResult graphResult,
        @NotNull PullRequestInfo pri, @NotNull RepositoryData repositoryData,
        @NotNull GraphBuildInfo gbi, PullRequestState pullRequestState,
        @NotNull Repository3 repo, @NotNull ProgressMonitor workStatus) throws RepoException
    {
        Repository4 h = gbi.repository;
        ObjectIndex index = h.getIndex();
        Set<RefEntry> filterSet = filter.getRefs(h, pri, repositoryData, pullRequestState);
        boolean hasTop = filter.showStashes();
        // Refs the index cannot resolve are dropped from the keys, but filterSet keeps them for
        // the requests.
        Set<ObjectKey> filterKeys = filterSet.stream()
            .map(f -> index.objectFor(f.getRef())).filter(u -> u != null).collect(Collectors.toSet());

        TraversalOptions ci = filter.getTraversalOptions();
        RefFilter bl = filter.getRefFilter();
        ObjectKey u = gbi.repository.getHead();
        // HEAD, when present, becomes the single working-tree parent of every request built here.
        Set<ObjectKey> wtParent = u != null ? Collections.singleton(u) : Collections.emptySet();
        RefSelector selector = filter.getRefSelector();
        // Forced commits come from the selector; context refs are used only if the selector
        // reports that it has them.
        Set forcedCommits = selector != null ? selector.getRefs(gbi) : Collections.emptySet();
        Set contextRefs = selector != null && selector.hasContextRefs() ? selector.getContextRefs() : Collections.emptySet();
        int maxKeys = graphLimits.maxCommits;

        Set extraForced = new HashSet<>();
        // In incremental mode every commit of the previous focus graph is forced, so extending
        // never drops what was shown, and the cap switches to additionalCommits. The assert allows
        // an empty set only when the previous graph had no nodes.
        if (!graphLimits.fromScratch && graphResult != null) {
            Repository2 previousPreview = graphResult.getFocusGraph();
            extraForced.addAll((Collection) previousPreview.getCommitGraph().stream().map(ce -> ce.getId()).collect(Collectors.toSet()));
            Assert.check(extraForced.size() > 0 || previousPreview.getNodeCount() == 0);
            maxKeys = graphLimits.additionalCommits;
        }

        Set contextCommits = RefUtil.getCommits(contextRefs);
        // Any context commit forces them as well and fixes the cap at 100, overriding both earlier
        // values.
        if (contextCommits.size() > 0) {
            extraForced.addAll(contextCommits);
            maxKeys = 100;
        }

        GraphRequest oldPreviewRequest = new GraphRequest(filterKeys, wtParent, filterSet, extraForced, maxKeys);
        // Any layer can be reused only if this holds: the same GraphBuildInfo instance by
        // identity, equal traversal options and equal normalized ref filters.
        boolean topMatches = graphResult != null && gbi == graphResult.getGraphBuildInfo()
            && Objects.equals(graphResult.getTraversalOptions(), ci)
            && Objects.equals(RefFilter.normalize(graphResult.getRefFilter()), RefFilter.normalize(bl));
        Repository2 oldPreview;
        if (graphResult != null && Objects.equals(graphResult.getBaseRequest(), oldPreviewRequest) && topMatches) {
            oldPreview = Assert.notNull(graphResult.getBaseGraph());
        } else {
            log.debug("Building base graph for " + filter);
            oldPreview = buildGraph(gbi, repo, oldPreviewRequest, pri, repositoryData, workStatus, ci, bl);
        }

        Set commitsWithTop = oldPreview.getCommits();
        Set neededTops = RefUtil.getCommits(forcedCommits);
        // Shortcut: with stashes off, all forced tops present (a ref filter skips that check) and
        // all extra forced commits present, the base graph serves as all three layers with no
        // needed tops.
        if (!hasTop && (commitsWithTop.containsAll(neededTops) || bl != null) && commitsWithTop.containsAll(extraForced)) {
            return new GraphResult(filter, oldPreviewRequest, oldPreview, oldPreviewRequest, oldPreview, oldPreviewRequest, oldPreview, ci, bl, gbi, Collections.emptySet());
        }

        Set currentKeysWithTop = new HashSet<>(commitsWithTop);
        Set additionalKeys = new HashSet<>(filterKeys);
        GraphRequest newPreviewRequest;
        Repository2 newPreview;
        if (hasTop) {
            // A stash is added only if it has a parent and its first parent is already in the base
            // graph. A stash whose first parent was not loaded is skipped.
            StashSet c = gbi.stashProvider.getStashes();
            for (ObjectKey key : c.getKeys()) {
                List nParents = Assert.notNull(c.get(key)).getCommit().getParents();
                if (nParents.size() >= 1 && commitsWithTop.contains(nParents.get(0))) {
                    currentKeysWithTop.add(key);
                    additionalKeys.add(key);
                }
            }
            // The stash request uses graphLimits.maxCommits, not the maxKeys adjusted above.
            newPreviewRequest = new GraphRequest(additionalKeys, wtParent, filterSet, extraForced, graphLimits.maxCommits);
            if (graphResult != null && Objects.equals(graphResult.getStashRequest(), newPreviewRequest) && Objects.equals(graphResult.getStashRequest(), newPreviewRequest) && topMatches) {
                newPreview = graphResult.getStashGraph();
            } else {
                log.debug("Building stash graph for " + filter);
                newPreview = buildGraph(gbi, repo, newPreviewRequest, pri, repositoryData, workStatus, ci, bl);
            }
        } else {
            newPreviewRequest = oldPreviewRequest;
            newPreview = oldPreview;
        }

        GraphRequest focusRequest;
        // When forced tops are still missing, a single top within distance 100 is added to the
        // stash layer's keys. Example: a distance of 40 gives additionalKeys plus the target,
        // while 150 or null goes through limitFocusSet instead.
        if (!currentKeysWithTop.containsAll(neededTops)) {
            Integer distance = null;
            if (neededTops.size() == 1) {
                ObjectKey target = (ObjectKey) neededTops.iterator().next();
                distance = distanceTo(newPreview, target, gbi);
            }
            Set keys = distance != null && distance.intValue() < 100 ?
                Lists.union(new Collection[]{additionalKeys, neededTops}) :
                limitFocusSet(neededTops, selector, h, filterSet, gbi.queryRunner);
            focusRequest = new GraphRequest(keys, wtParent, filterSet, extraForced, graphLimits.maxCommits);
        } else {
            focusRequest = newPreviewRequest;
        }
        Repository2 focusGraph;
        if (graphResult != null && Objects.equals(graphResult.getFocusRequest(), focusRequest) && topMatches) {
            focusGraph = graphResult.getFocusGraph();
        } else {
            log.debug("Building focus graph for " + filter);
            focusGraph = buildGraph(gbi, repo, focusRequest, pri, repositoryData, workStatus, ci, bl);
        }
        // Holds all three layers with their requests, so the next call can compare each request
        // and reuse the matching layer.
        return new GraphResult(filter, focusRequest, focusGraph, newPreviewRequest, newPreview, oldPreviewRequest, oldPreview, ci, bl, gbi, neededTops);
    }

    /**
     * Narrows the focus only for a RefFilterSelector with exactly one selected local branch whose
     * tracked branch exists, where both refs are in the filter and the focus has one commit; in
     * every other case focusIn is returned unchanged.
     */
    private static Set limitFocusSet(@NotNull Set focusIn, @Nullable RefSelector selector, @NotNull Repository4 h, @NotNull Set refs, @NotNull RepoQueryRunner repo) throws RepoException {
        if (selector instanceof RefFilterSelector) {
            RefFilterSelector topSelector = (RefFilterSelector)selector;
            Set topRefs = topSelector.getSelectedRefs();
            if (topRefs.size() != 1)
                return focusIn;
            RefEntry topRef = (RefEntry) topRefs.iterator().next();
            if (!topRef.isLocalBranch())
                return focusIn;
            RefEntry n = RefUtil.getEntry(h, FeatureIntegrator.getTrackedBranch(topRef.getRef(), h));
            if (n == null)
                return focusIn;
            if (!refs.contains(topRef) || !refs.contains(n))
                return focusIn;
            if (focusIn.size() != 1)
                return focusIn;
            ObjectKey u = (ObjectKey) focusIn.iterator().next();
            ObjectKey v = h.lookupObject(n.getRef());
            // Runs inside the query runner so that the parent index is read from the repository it
            // provides.
            return (Set) repo.query(repository -> {
                    IntList uReach = repository.getParentIndex();
                    List uReachFullList = new ArrayList<>();
                    List uReachOnlyU = new ArrayList<>();
                    RepoWalker.collect(u, v, uReachFullList, uReachOnlyU, uReach);
                    // The tracked branch's commit v joins the focus only when both lists filled by
                    // RepoWalker.collect hold fewer than 100 entries; otherwise the focus stays at
                    // u alone.
                    if (uReachFullList.size() < 100 && uReachOnlyU.size() < 100)
                        return new HashSet<>(Arrays.asList(new ObjectKey[]{u, v}));
                    return Collections.singleton(u);
                });
        }
        return focusIn;
    }

    /**
     * Builds one graph layer for a request. The builder configuration is set up outside the query,
     * and the build itself runs inside igi.queryRunner with a fresh listener, context and access
     * state on each call.
     */
    private static Repository2 buildGraph(@NotNull GraphBuildInfo igi,
        @NotNull Repository3 repo, @NotNull GraphRequest gRequest, @NotNull PullRequestInfo pullRequestInfo,
        @NotNull RepositoryData repositoryData, @NotNull ProgressMonitor workStatus,
        @NotNull TraversalOptions options, @Nullable RefFilter refFilter) throws RepoException
    {
        final ObjectKey u = igi.head.getCommit();
        Set forcedCommitKeys = gRequest.getCommits();
        // The HEAD commit is tracked as attached only when the request's commits contain it.
        boolean trackAttached = u != null && forcedCommitKeys.contains(u);
        Layout2 filterLayout = new Layout2(gRequest.getCommits(), gRequest.getWorkingTreeParents(), gRequest.getRefs());
        EmptyLogListener listener = new EmptyLogListener();
        Context2 context = ContextFactory.create(pullRequestInfo, repositoryData);
        AccessState accessPolicy = AccessState.create();
        GraphLayout gl = igi.layout;
        GraphBuilderRun al = GraphBuilderRun.create(filterLayout,
            igi.head,
            refFilter,
            igi.repository,
            igi.options,
            repo,
            igi.layoutOptions,
            trackAttached,
            igi.branchOptions,
            igi.tagOptions,
            igi.queryRunner,
            options,
            ExecutionMode.DEFAULT,
            null);
        return igi.queryRunner.query(repository -> {
            OperationType op = OperationType.REFRESH;
            ObjectFilter seqVisitor = createObjectFilter(gRequest);
            return al.build(gl, op, seqVisitor, null, null, repository, gl.getRefState(), null, igi.stashProvider, listener, context, accessPolicy, ExecutionMode.DEFAULT, workStatus);
        });
    }

    @NotNull
    private static ObjectFilter createObjectFilter(@NotNull GraphRequest gRequest) {
        int maxKeys = gRequest.getMaxCount();
        ObjectFilterImpl filterForFilterCommits = new ObjectFilterImpl(null, maxKeys);
        Set keys = gRequest.getForcedCommits();
        if (keys.isEmpty()) return filterForFilterCommits;
        SetFilter keysFilter = new SetFilter(keys);
        ObjectFilterImpl limitFilter = new ObjectFilterImpl(null, maxKeys);
        return new CompositeFilter(filterForFilterCommits, new ChainFilter(keysFilter, limitFilter));
    }

    @Nullable
    private static Integer distanceTo(@NotNull Repository2 graph, @NotNull ObjectKey u, @NotNull GraphBuildInfo igi) throws RepoException {
        Set lastKeys = graph.getCommits();
        if (lastKeys.contains(u))
            return 0;
        HashSet unprocessed = new HashSet<>(lastKeys);
        return igi.queryRunner.query(repository -> {
            NodeRef nh1 = repository.findNode(u, false);
            if (nh1 == null) return null;
            List steps = new ArrayList<>();
            steps.add(nh1.getKey());
            Counter counter = new Counter();
            // The callback returns false once the chain's last node is a graph commit, and
            // otherwise keeps returning true while some graph commits remain unvisited.
            repository.visit(Lists.union(new Collection[]{lastKeys, Collections.singleton(u)}), (gc, bgc) -> {
                counter.increment();
                ObjectKey key = gc.getKey();
                if (((ObjectKey) steps.get(steps.size() - 1)).equals(key)) {
                    bgc.visitParents(gc, target -> {
                        steps.add(target);
                        return false;
                    });
                    if (lastKeys.contains(key))
                        return false;
                }
                unprocessed.remove(gc.getKey());
                return unprocessed.size() > 0;
            });
            log.info("Graph distance calculation processed " + counter.get() + " nodes.");
            // The count includes u itself. Example: the chain u, p1, p2 with p2 in the graph
            // returns 3; if the chain never reaches a graph commit, null is returned.
            if (lastKeys.contains(steps.get(steps.size() - 1)))
                return steps.size();
            return null;
        });
    }
}
