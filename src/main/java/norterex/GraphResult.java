package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The graphs of one model, each with the request it was built for: the base graph of the roots, the stash graph (the
 * base with the stashes on it) and the focus graph (with the focused commits too) that the view shows. A later refresh
 * reuses a graph whose request has not changed.
 */
final class GraphResult {
  @NotNull private final GraphRoots filter;
  @NotNull private final GraphRequest focusRequest;
  @NotNull private final Repository2 focusGraph;
  @NotNull private final GraphRequest stashRequest;
  @NotNull private final Repository2 stashGraph;
  @NotNull private final GraphRequest baseRequest;
  @NotNull private final Repository2 baseGraph;
  @NotNull private final TraversalOptions traversalOptions;
  @Nullable private final RefFilter refFilter;
  @NotNull private final GraphBuildInfo graphBuildInfo;
  @NotNull private final Set<ObjectKey> focusCommits;

  GraphResult(@NotNull GraphRoots filter, @NotNull GraphRequest focusRequest, @NotNull Repository2 focusGraph, @NotNull GraphRequest stashRequest,
              @NotNull Repository2 stashGraph, @NotNull GraphRequest baseRequest, @NotNull Repository2 baseGraph, @NotNull TraversalOptions traversalOptions,
              @Nullable RefFilter refFilter, @NotNull GraphBuildInfo graphBuildInfo, @NotNull Set<ObjectKey> focusCommits) {
    this.filter = filter;
    this.focusRequest = focusRequest;
    this.focusGraph = focusGraph;
    this.stashRequest = stashRequest;
    this.stashGraph = stashGraph;
    this.baseRequest = baseRequest;
    this.baseGraph = baseGraph;
    this.traversalOptions = traversalOptions;
    this.refFilter = refFilter;
    this.graphBuildInfo = graphBuildInfo;
    this.focusCommits = focusCommits;
  }

  @NotNull
  GraphRoots getFilter() {
    return filter;
  }

  @NotNull
  GraphRequest getFocusRequest() {
    return focusRequest;
  }

  @NotNull
  Repository2 getFocusGraph() {
    return focusGraph;
  }

  @NotNull
  GraphRequest getStashRequest() {
    return stashRequest;
  }

  @NotNull
  Repository2 getStashGraph() {
    return stashGraph;
  }

  @NotNull
  GraphRequest getBaseRequest() {
    return baseRequest;
  }

  @NotNull
  Repository2 getBaseGraph() {
    return baseGraph;
  }

  @NotNull
  TraversalOptions getTraversalOptions() {
    return traversalOptions;
  }

  @Nullable
  RefFilter getRefFilter() {
    return refFilter;
  }

  @NotNull
  GraphBuildInfo getGraphBuildInfo() {
    return graphBuildInfo;
  }

  @Override
  public String toString() {
    return focusGraph.getNodeCount() + " nodes for " + filter + (focusCommits.isEmpty() ? "" : ", focus on " + focusCommits);
  }
}
