package norterex;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the graph of a repository is built from: the refs whose commits it shows (all refs and HEAD, or the chosen ones),
 * whether it shows the stashes, a filter on the refs' names, and the focus to reveal. Resolved against a repository,
 * the focus's refs become the refs the graph must reach.
 */
public final class GraphRoots {
  private static final Ref2 STASH = Ref2.of("refs/stash");

  @Nullable private final Set<Ref2> refs;
  private final boolean stashes;
  @Nullable private final RefFilter refFilter;
  @Nullable private final GraphFocus focus;
  @Nullable private final RefSelector selector;

  /**
   * @param refs the refs to start from, null for all
   */
  public GraphRoots(@Nullable Set<Ref2> refs, boolean stashes, @Nullable RefFilter refFilter, @Nullable GraphFocus focus) {
    this(refs, stashes, refFilter, focus, null);
  }

  private GraphRoots(@Nullable Set<Ref2> refs, boolean stashes, @Nullable RefFilter refFilter, @Nullable GraphFocus focus, @Nullable RefSelector selector) {
    // Set.copyOf gives an immutable set and throws on null elements; null itself still means all
    // refs.
    this.refs = refs != null ? Set.copyOf(refs) : null;
    this.stashes = stashes;
    // The filter is stored normalized, so equals, hashCode and isCompatible compare the normalized
    // form.
    this.refFilter = RefFilter.normalize(refFilter);
    this.focus = focus;
    this.selector = selector;
  }

  /**
   * @return whether the graph built for the model's roots shows all the roots show, so that only the focus differs
   */
  static boolean isCompatible(@NotNull GraphRoots roots, @Nullable GraphRoots modelRoots) {
    // Ignores focus and selector: two roots differing only in them can share one graph.
    return modelRoots != null && Objects.equals(roots.refs, modelRoots.refs) && roots.stashes == modelRoots.stashes
           && Objects.equals(roots.refFilter, modelRoots.refFilter);
  }

  static boolean isEqual(@Nullable GraphRoots first, @Nullable GraphRoots second) {
    return Objects.equals(first, second);
  }

  @Nullable
  GraphFocus getFocus() {
    return focus;
  }

  /**
   * @return the refs the graph starts from, each with the commit it points to; roots of all refs or of the refs they name
   * need not the branches, My History's entries or the pull requests
   */
  @NotNull
  Set<RefEntry> getRefs(@NotNull Repository4 repository, @Nullable PullRequestInfo info, @Nullable RepositoryData data, @Nullable PullRequestState pullRequests) {
    final Set<RefEntry> entries = new LinkedHashSet<>();
    final Set<Ref2> all = new LinkedHashSet<>();
    // HEAD goes in first, so the insertion-ordered result lists it before the other refs.
    if (refs == null || refs.contains(Ref2.HEAD)) {
      all.add(Ref2.HEAD);
    }
    all.addAll(repository.getRefs());
    for (Ref2 ref : all) {
      final RefEntry entry = RefUtil.getEntry(repository, ref);
      // Refs that do not resolve are dropped, and refs/stash is never a root here; whether stashes
      // show is left to showStashes().
      if (entry != null && !ref.equals(STASH) && (refs == null || refs.contains(ref)) && (refFilter == null || refFilter.accepts(ref))) {
        entries.add(entry);
      }
    }
    return entries;
  }

  /**
   * @return these roots with the refs of the focus, as they are in the repository, for the graph to reach
   */
  @NotNull
  GraphRoots resolve(@NotNull Repository4 repository, @Nullable PullRequestInfo info, @Nullable RepositoryData data, @Nullable PullRequestState pullRequests) {
    final Set<RefEntry> focused = new LinkedHashSet<>();
    if (focus != null) {
      for (GraphNode node : focus.getNodes()) {
        final RefEntry entry = RefUtil.getEntry(repository, node.getRef());
        if (entry != null) {
          focused.add(entry);
        }
      }
    }
    // The selector stays null when no focus node resolves in the repository.
    return new GraphRoots(refs, stashes, refFilter, focus, focused.isEmpty() ? null : new RefFilterSelector(focused));
  }

  @Nullable
  RefSelector getRefSelector() {
    return selector;
  }

  boolean showStashes() {
    return stashes;
  }

  @NotNull
  TraversalOptions getTraversalOptions() {
    return TraversalOptions.DEFAULT;
  }

  @Nullable
  RefFilter getRefFilter() {
    return refFilter;
  }

  @Override
  public boolean equals(Object obj) {
    // The selector is not compared, so a resolved copy equals the roots it came from; hashCode
    // leaves it out as well.
    return obj instanceof GraphRoots other && isCompatible(this, other) && Objects.equals(focus, other.focus);
  }

  @Override
  public int hashCode() {
    return Objects.hash(refs, stashes, refFilter, focus);
  }

  @Override
  public String toString() {
    return (refs != null ? "refs " + refs : "all refs") + (stashes ? " with stashes" : "") + (refFilter != null ? ", " + refFilter : "")
           + (focus != null ? ", " + focus : "");
  }
}
