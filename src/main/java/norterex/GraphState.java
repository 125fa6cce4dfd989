package norterex;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of one repository the standard window shows, as one refresh left it: the repository's location, the
 * refresh target it was made for, the repository's layout, its graphs, its work-tree state, its reflog and what My
 * History knows. A refresh makes a new model from the previous one; what it did not read is kept.
 */
public final class GraphState {
  /**
   * The roots of a model before any were set: all refs and HEAD, with the stashes.
   */
  static final GraphRoots NO_ROOTS = new GraphRoots(null, true, null, null);

  @NotNull private final RepositoryLocation root;
  @NotNull private final Object target;
  @NotNull private final GraphHolder graphHolder;
  @Nullable private final GraphLayout layout;
  @Nullable private final CommitResult commitResult;
  @Nullable private final GraphResult graphResult;
  @Nullable private final GraphBuildInfo graphBuildInfo;
  @Nullable private final PullRequestInfo pullRequestInfo;
  @Nullable private final RepositoryData repositoryData;
  @Nullable private final ReflogInfo reflogInfo;
  @Nullable private final HistoryState historyState;
  @Nullable private final RepoView repoView;
  @Nullable private final CiStatus ciStatus;
  @Nullable private final PullRequestUsers pullRequestUsers;
  @Nullable private final ExtraInfo extraInfo;
  @NotNull private final PullRequestState pullRequestState;

  /**
   * @return the model of a repository before its first refresh
   */
  @NotNull
  static GraphState create(@NotNull RepositoryLocation root, @NotNull Object target) {
    return new GraphState(root, target, new GraphHolder(), null, null, null, null, null, null, null, null, null, null, null, null, PullRequestState.EMPTY);
  }

  /**
   * @return the model after a refresh; a part the refresh did not read (null) is the old model's
   */
  @NotNull
  static GraphState update(@NotNull GraphState old, @NotNull GraphLayout layout, @Nullable CommitResult commitResult, @Nullable GraphResult graphResult,
                           @Nullable GraphBuildInfo graphBuildInfo, @Nullable PullRequestInfo pullRequestInfo, @Nullable RepositoryData repositoryData,
                           @Nullable PullRequestUsers pullRequestUsers, @Nullable ExtraInfo extraInfo, @Nullable ReflogInfo reflogInfo,
                           @NotNull PullRequestState pullRequestState, @Nullable HistoryState historyState, @NotNull RefreshTarget target) {
    return new GraphState(old.root, target, old.graphHolder, layout, commitResult != null ? commitResult : old.commitResult,
                          graphResult != null ? graphResult : old.graphResult, graphBuildInfo != null ? graphBuildInfo : old.graphBuildInfo,
                          pullRequestInfo != null ? pullRequestInfo : old.pullRequestInfo, repositoryData != null ? repositoryData : old.repositoryData,
                          reflogInfo != null ? reflogInfo : old.reflogInfo, historyState != null ? historyState : old.historyState, old.repoView,
                          old.ciStatus, pullRequestUsers != null ? pullRequestUsers : old.pullRequestUsers, extraInfo != null ? extraInfo : old.extraInfo,
                          pullRequestState);
  }

  /**
   * @return the model with other graphs, filtered or extended from the same refresh
   */
  @NotNull
  static GraphState withGraph(@NotNull GraphState old, @NotNull GraphResult graphResult, @NotNull PullRequestInfo pullRequestInfo,
                              @NotNull RefreshTarget target) {
    return new GraphState(old.root, target, old.graphHolder, old.layout, old.commitResult, graphResult, old.graphBuildInfo, pullRequestInfo,
                          old.repositoryData, old.reflogInfo, old.historyState, old.repoView, old.ciStatus, old.pullRequestUsers, old.extraInfo,
                          old.pullRequestState);
  }

  @NotNull
  static GraphState withView(@NotNull GraphState old, @NotNull RepoView repoView, @NotNull RefreshTarget target) {
    return new GraphState(old.root, target, old.graphHolder, old.layout, old.commitResult, old.graphResult, old.graphBuildInfo,
                          old.pullRequestInfo, old.repositoryData, old.reflogInfo, old.historyState, repoView, old.ciStatus, old.pullRequestUsers,
                          old.extraInfo, old.pullRequestState);
  }

  /**
   * @return the model with the CI builds of HEAD's branch (OperationsRefresher)
   */
  @NotNull
  static GraphState withCiStatus(@NotNull GraphState old, @Nullable CiStatus ciStatus) {
    return new GraphState(old.root, old.target, old.graphHolder, old.layout, old.commitResult, old.graphResult, old.graphBuildInfo,
                          old.pullRequestInfo, old.repositoryData, old.reflogInfo, old.historyState, old.repoView, ciStatus, old.pullRequestUsers,
                          old.extraInfo, old.pullRequestState);
  }

  /**
   * @return the model with the pull requests the hosting service gave (FileStatusRefresher)
   */
  @NotNull
  static GraphState withPullRequestState(@NotNull GraphState old, @NotNull PullRequestState pullRequestState) {
    return new GraphState(old.root, old.target, old.graphHolder, old.layout, old.commitResult, old.graphResult, old.graphBuildInfo,
                          old.pullRequestInfo, old.repositoryData, old.reflogInfo, old.historyState, old.repoView, old.ciStatus, old.pullRequestUsers,
                          old.extraInfo, pullRequestState);
  }

  /**
   * The graph shows no status: the view reads the model's.
   */
  static void publish(@NotNull Repository2 graph, @NotNull RepoStatus status, boolean current) {
  }

  private GraphState(@NotNull RepositoryLocation root, @NotNull Object target, @NotNull GraphHolder graphHolder, @Nullable GraphLayout layout,
                     @Nullable CommitResult commitResult, @Nullable GraphResult graphResult, @Nullable GraphBuildInfo graphBuildInfo,
                     @Nullable PullRequestInfo pullRequestInfo, @Nullable RepositoryData repositoryData, @Nullable ReflogInfo reflogInfo,
                     @Nullable HistoryState historyState, @Nullable RepoView repoView, @Nullable CiStatus ciStatus,
                     @Nullable PullRequestUsers pullRequestUsers, @Nullable ExtraInfo extraInfo, @NotNull PullRequestState pullRequestState) {
    this.root = root;
    this.target = target;
    this.graphHolder = graphHolder;
    this.layout = layout;
    this.commitResult = commitResult;
    this.graphResult = graphResult;
    this.graphBuildInfo = graphBuildInfo;
    this.pullRequestInfo = pullRequestInfo;
    this.repositoryData = repositoryData;
    this.reflogInfo = reflogInfo;
    this.historyState = historyState;
    this.repoView = repoView;
    this.ciStatus = ciStatus;
    this.pullRequestUsers = pullRequestUsers;
    this.extraInfo = extraInfo;
    this.pullRequestState = pullRequestState;
  }

  /**
   * @return the repository, null until the first refresh has read it
   */
  @Nullable
  public RepositoryLocation getRoot() {
    return layout != null ? root : null;
  }

  @NotNull
  public Path getLocation() {
    return root.getPath();
  }

  @NotNull
  public Object getTarget() {
    return target;
  }

  @NotNull
  GraphHolder getGraphHolder() {
    return graphHolder;
  }

  @Nullable
  public GraphLayout getLayout() {
    return layout;
  }

  /**
   * @return the graph the view shows, null before the first refresh
   */
  @Nullable
  public Repository2 getRepository() {
    return graphResult != null ? graphResult.getFocusGraph() : null;
  }

  /**
   * @return the roots the graph was built from
   */
  @Nullable
  public GraphRoots getRoots() {
    return graphResult != null ? graphResult.getFilter() : null;
  }

  /**
   * @return the refs of the repository
   */
  @NotNull
  Set<Ref2> getRefs() {
    return layout != null ? (Set<Ref2>)layout.getRefs().getRefs() : Set.of();
  }

  /**
   * @return the entries of the focus this model still has
   */
  @NotNull
  Set<GraphNode> resolveFocus(@NotNull GraphFocus focus) {
    final Set<GraphNode> nodes = new LinkedHashSet<>();
    for (GraphNode node : focus.getNodes()) {
      if (node.getRef() == null || getRefs().contains(node.getRef())) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  @NotNull
  public RepoStatus getStatus() {
    return new RepoStatus(layout != null ? layout.getRefs().getHead() : null, commitResult != null ? commitResult.getWorkingTreeChanges() : 0,
                          commitResult != null && commitResult.isIndexDirty(), graphBuildInfo != null ? graphBuildInfo.stashProvider.getCount() : 0);
  }

  @Nullable
  CommitResult getCommitResult() {
    return commitResult;
  }

  @Nullable
  GraphResult getGraphResult() {
    return graphResult;
  }

  @Nullable
  GraphBuildInfo getGraphBuildInfo() {
    return graphBuildInfo;
  }

  @Nullable
  HistoryState getHistoryState() {
    return historyState;
  }

  @Nullable
  RepoView getRepoView() {
    return repoView;
  }

  /**
   * @return the branches My History and the pull requests know, null before the first refresh
   */
  @Nullable
  public PullRequestInfo getPullRequestInfo() {
    return pullRequestInfo;
  }

  @Nullable
  public RepositoryData getRepositoryData() {
    return repositoryData;
  }

  /**
   * @return the pull requests of the repository, none without a hosting service
   */
  @NotNull
  public PullRequestState getPullRequestState() {
    return pullRequestState;
  }

  /**
   * @return the stashes of My History's rows
   */
  @NotNull
  public StashInfoProvider getStashInfos() {
    return new StashInfoProvider(getStreamInfo());
  }

  /**
   * @return the stashes, newest first, as far as a graph showing them has read them
   */
  @NotNull
  public StashSet getStreamInfo() {
    return graphBuildInfo != null ? graphBuildInfo.stashProvider.getStashes() : StashSet.EMPTY;
  }

  /**
   * @return what the repository is in the middle of (a merge, a rebase, ...), null for nothing
   */
  @Nullable
  public RepoState getRepoState() {
    return repoView != null ? repoView.getState() : null;
  }

  /**
   * @return the work tree as a commit to come: its changed files, null before it was scanned
   */
  @Nullable
  public CommitInfo getCommit() {
    return commitResult != null ? CommitInfo.workTree(root.getPath(), commitResult.getFiles().values()) : null;
  }

  /**
   * @return the nodes of the focus the graph shows
   */
  @NotNull
  public Set<NodeKey> resolveNodes(@NotNull Focus focus) {
    final Repository2 graph = getRepository();
    final Set<NodeKey> nodes = new LinkedHashSet<>();
    for (NodeKey node : focus.getNodes()) {
      if (graph != null && graph.getNode(node.getId()) != null) {
        nodes.add(node);
      }
    }
    return nodes;
  }

  /**
   * @return the focus that is to reveal the nodes, those the model's graph shows when {@code inGraph}
   */
  @NotNull
  public static Focus reveal(@NotNull Focus focus, @NotNull Set<NodeKey> nodes, boolean inGraph, @NotNull GraphState model) {
    final Repository2 graph = model.getRepository();
    final Set<NodeKey> shown = new LinkedHashSet<>();
    for (NodeKey node : nodes) {
      if (!inGraph || graph != null && graph.getNode(node.getId()) != null) {
        shown.add(node);
      }
    }
    return focus.withNodesToReveal(shown);
  }

  @Override
  public String toString() {
    return root.getPath() + " (target " + target + (graphResult != null ? ", " + graphResult : "") + ")";
  }

  /**
   * @return the CI builds of HEAD's branch, null until OperationsRefresher found them
   */
  @Nullable
  public CiStatus getCiStatus() {
    return ciStatus;
  }
}
