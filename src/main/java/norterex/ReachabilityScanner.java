package norterex;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds which commits the start commits and the target commits reach.
 */
public final class ReachabilityScanner {

  @NotNull
  private final TaskMonitor task;
  private final Set<ObjectKey> starts = new LinkedHashSet<>();
  private final Set<ObjectKey> targets = new LinkedHashSet<>();

  @NotNull
  public static ReachabilityScanner create(@NotNull TaskMonitor task) {
    return new ReachabilityScanner(task);
  }

  private ReachabilityScanner(@NotNull TaskMonitor task) {
    this.task = task;
  }

  public void addStart(@NotNull ObjectKey commitId) {
    starts.add(commitId);
  }

  public void addTarget(@NotNull ObjectKey commitId) {
    targets.add(commitId);
  }

  /**
   * Fills the lists given: the commits only the targets reach, those only the starts reach, those both reach, and the
   * targets the starts reach (each commit reaches itself). If ordered, they come in the order the walk from the starts
   * (or targets) meets them, the first-parent line first.
   */
  public void scan(@Nullable List<ObjectKey> targetsOnly, @Nullable List<ObjectKey> startsOnly, @Nullable List<ObjectKey> common,
                   @Nullable List<ObjectKey> reachedTargets, boolean ordered, @NotNull LineListener listener) throws RepoException {
    task.getHistory().runQuery(walker -> {
      final Set<ObjectKey> fromStarts = reach(walker, starts, ordered, listener);
      final Set<ObjectKey> fromTargets = targetsOnly != null || startsOnly != null || common != null
                                         ? reach(walker, targets, ordered, listener) : Set.of();
      for (ObjectKey commitId : fromStarts) {
        final List<ObjectKey> list = fromTargets.contains(commitId) ? common : startsOnly;
        if (list != null) {
          list.add(commitId);
        }
        if (reachedTargets != null && targets.contains(commitId)) {
          reachedTargets.add(commitId);
        }
      }
      if (targetsOnly != null) {
        for (ObjectKey commitId : fromTargets) {
          if (!fromStarts.contains(commitId)) {
            targetsOnly.add(commitId);
          }
        }
      }
    });
  }

  @NotNull
  private static Set<ObjectKey> reach(@NotNull HistoryWalker walker, @NotNull Set<ObjectKey> roots, boolean ordered, @NotNull LineListener listener)
    throws RepoException {
    final Set<ObjectKey> reached = ordered ? new LinkedHashSet<>() : new HashSet<>();
    for (ObjectKey root : roots) {
      final CommitNode node = walker.getNode(root);
      if (node == null || !reached.add(root)) {
        continue;
      }
      walker.getTraversal().visitParents(node, (parent, flags, depth) -> {
        reached.add(parent.getCommitId());
        return !listener.isStopped();
      });
      if (listener.isStopped()) {
        throw new CancelException();
      }
    }
    return reached;
  }
}
