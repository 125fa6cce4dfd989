/*
 * Turns a filtered commit walk into a lane-assigned, sorted graph. build runs the steps in a fixed
 * order: walk collects accepted commits from the layout's start commits, createCommits orders and
 * indexes them and links parents, assignLanes needs those parent and child links, and the sorter
 * gets the finished graph. Each build opens its own JGit repository and closes it before the graph
 * is assembled. The head commit is looked up only when trackAttached is set.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds one commit graph: walks the commits of the start commits newest first, as far as the filter takes them, gives
 * each commit a lane (the lanes ranked by {@link BranchPriorityRanker} when the repository uses Git-Flow) and orders the
 * rows with {@link GraphLayoutSorter}. A parent the filter leaves out becomes an invisible end node.
 * The arguments typed Object are the caller's and not read.
 */
final class GraphBuilderRun {
  /**
   * Per commit, local branches come first, then remote ones, then other refs, each group by name;
   * assignLanes names a lane after the first.
   */
  private static final Comparator<RefEntry> REF_ORDER = Comparator
    .comparingInt((RefEntry entry) -> entry.getRef().isBranch() ? 0 : entry.getRef().isRemote(true) ? 1 : 2)
    .thenComparing(RefEntry::getName);

  @NotNull private final Layout2 layout;
  @NotNull private final GraphHead head;
  @NotNull private final Repository4 repository;
  @NotNull private final Repository3 repo;
  @NotNull private final SortMode sortMode;
  private final boolean trackAttached;
  @Nullable private final GitFlowConfig gitFlowConfig;

  @NotNull
  static GraphBuilderRun create(@NotNull Layout2 layout, @NotNull GraphHead head, @Nullable Object refFilter, @NotNull Repository4 repository,
                                @Nullable Object options, @NotNull Repository3 repo, @NotNull SortMode sortMode, boolean trackAttached,
                                @Nullable GitFlowConfig gitFlowConfig, @Nullable Object tagOptions, @Nullable Object queryRunner,
                                @Nullable Object traversalOptions, @Nullable Object executionMode, @Nullable Object extra) {
    return new GraphBuilderRun(layout, head, repository, repo, sortMode, trackAttached, gitFlowConfig);
  }

  private GraphBuilderRun(@NotNull Layout2 layout, @NotNull GraphHead head, @NotNull Repository4 repository, @NotNull Repository3 repo,
                          @NotNull SortMode sortMode, boolean trackAttached, @Nullable GitFlowConfig gitFlowConfig) {
    this.layout = layout;
    this.head = head;
    this.repository = repository;
    this.repo = repo;
    this.sortMode = sortMode;
    this.trackAttached = trackAttached;
    this.gitFlowConfig = gitFlowConfig;
  }

  @NotNull
  Repository2 build(@Nullable Object graphLayout, @Nullable Object operation, @NotNull ObjectFilter filter, @Nullable Object first,
                    @Nullable Object second, @Nullable Object view, @Nullable Object refState, @Nullable Object third,
                    @Nullable Object stashProvider, @Nullable Object listener, @Nullable Object context, @Nullable Object accessPolicy,
                    @Nullable Object executionMode, @NotNull ProgressMonitor monitor) throws RepoException {
    monitor.setText("Building the commit graph");
    final List<RevCommit> walked = walk(filter);
    final List<GraphCommit> commits = createCommits(walked);
    final ObjectKey headId = head.getCommit();
    // Stays null when the head commit was filtered out or not walked.
    final GraphCommit headCommit = trackAttached && headId != null ? commits.stream().filter(c -> c.getId().equals(headId)).findFirst().orElse(null) : null;
    final CommitGraph graph = new CommitGraph(commits, headCommit);
    // Without Git-Flow, tips are taken in index order, so newer commits claim lanes first.
    assignLanes(commits, gitFlowConfig != null ? new BranchPriorityRanker(graph, gitFlowConfig) : Comparator.comparingInt(graph::indexOf));
    return new Repository2(GraphLayoutSorter.sortCommits(graph, new GraphLayoutSorter(sortMode, GraphLayoutSorter.readRootPositioning())), layout.getRefs());
  }

  @NotNull
  private List<RevCommit> walk(@NotNull ObjectFilter filter) throws RepoException {
    final List<RevCommit> walked = new ArrayList<>();
    try (org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repo.getLayout()); RevWalk walk = new RevWalk(git)) {
      // Newest commit time first; this order becomes the walk index that breaks ties in
      // createCommits.
      walk.sort(RevSort.COMMIT_TIME_DESC);
      for (ObjectKey start : layout.getCommits()) {
        try {
          walk.markStart(walk.parseCommit(JGitRepository.toObjectId(start)));
        }
        catch (MissingObjectException | IncorrectObjectTypeException e) {
          // not a commit of this repository: nothing to show for it
        }
      }
      // isDone stops the walk early; a commit accept rejects is left out, but the walk still goes
      // on to its parents.
      for (RevCommit commit = walk.next(); commit != null && !filter.isDone(); commit = walk.next()) {
        if (filter.accept(ObjectKeyFactory.of(commit))) {
          walked.add(commit);
        }
      }
    }
    catch (IOException e) {
      throw new RepoException(e);
    }
    return walked;
  }

  // Indexes the walked commits so that each comes before its parents, the newer first, and the end nodes last.
  @NotNull
  private List<GraphCommit> createCommits(@NotNull List<RevCommit> walked) {
    // Walk position of each accepted commit; only these commits get ordinary nodes here.
    final Map<RevCommit, Integer> walkIndex = new HashMap<>();
    for (RevCommit commit : walked) {
      walkIndex.put(commit, walkIndex.size());
    }
    // Counts each commit's children among the walked ones; commits with no entry have none and
    // start ready.
    final Map<RevCommit, Integer> pendingChildren = new HashMap<>();
    for (RevCommit commit : walked) {
      for (RevCommit parent : commit.getParents()) {
        if (walkIndex.containsKey(parent)) {
          pendingChildren.merge(parent, 1, Integer::sum);
        }
      }
    }
    // A commit leaves the queue only after all its walked children, ties going to the earlier
    // walked commit. Example: M with parents X and P, X with parent P gives counts X=1, P=2 and
    // the order M, X, P.
    final PriorityQueue<RevCommit> ready = new PriorityQueue<>(Comparator.comparing(walkIndex::get));
    for (RevCommit commit : walked) {
      if (!pendingChildren.containsKey(commit)) {
        ready.add(commit);
      }
    }

    final Map<ObjectKey, List<RefEntry>> refs = new HashMap<>();
    for (RefEntry entry : layout.getRefs()) {
      // Refs whose target cannot be looked up are dropped.
      final ObjectKey commitId = repository.lookupObject(entry.getRef());
      if (commitId != null) {
        refs.computeIfAbsent(commitId, id -> new ArrayList<>()).add(entry);
      }
    }
    refs.values().forEach(entries -> entries.sort(REF_ORDER));

    final Map<ObjectKey, GraphCommit> nodes = new LinkedHashMap<>();
    final List<RevCommit> ordered = new ArrayList<>();
    while (!ready.isEmpty()) {
      final RevCommit commit = ready.poll();
      final ObjectKey id = ObjectKeyFactory.of(commit);
      // Indices follow poll order; false marks a walked commit, not an end node.
      nodes.put(id, new GraphCommit(nodes.size(), id, refs.getOrDefault(id, List.of()), false));
      ordered.add(commit);
      for (RevCommit parent : commit.getParents()) {
        // A parent becomes ready when its last walked child has been placed.
        if (walkIndex.containsKey(parent) && pendingChildren.merge(parent, -1, Integer::sum) == 0) {
          ready.add(parent);
        }
      }
    }
    // A second pass, because a parent's node may not exist yet when its child is polled.
    for (RevCommit commit : ordered) {
      final GraphCommit child = nodes.get(ObjectKeyFactory.of(commit));
      for (RevCommit parent : commit.getParents()) {
        final ObjectKey parentId = ObjectKeyFactory.of(parent);
        // computeIfAbsent gives all children of the same unwalked parent one shared end node,
        // indexed after the nodes already present.
        child.addParent(nodes.computeIfAbsent(parentId, id -> new GraphCommit(nodes.size(), id, List.of(), true)));
      }
    }
    return new ArrayList<>(nodes.values());
  }

  // Takes the lanes' tips in the ranker's order; each lane takes the commits of its first-parent line no lane took before.
  private static void assignLanes(@NotNull List<GraphCommit> commits, @NotNull Comparator<GraphCommit> ranker) {
    final List<GraphCommit> tips = new ArrayList<>(commits);
    tips.sort(ranker);
    for (GraphCommit tip : tips) {
      // A commit already on a lane was taken by a higher-ranked tip.
      if (tip.getBranchRef() != null) {
        continue;
      }
      // Lane name: the tip's first ref, else its first child's lane, else Ref2.NONE.
      final Ref2 branch = !tip.getRefEntries().isEmpty() ? tip.getRefEntries().get(0).getRef()
                          : !tip.getChildren().isEmpty() ? tip.getChildren().get(0).getBranchRef() : Ref2.NONE;
      // Each lane gets its own color key.
      final CommitColorKey colorKey = new CommitColorKey();
      // Follows first parents until reaching a commit already on a lane or one with no parents, so
      // a side branch stops where it joins.
      for (GraphCommit commit = tip; commit != null && commit.getBranchRef() == null;
           commit = commit.getParents().isEmpty() ? null : commit.getParents().get(0)) {
        commit.setLane(branch, colorKey);
      }
    }
  }
}
