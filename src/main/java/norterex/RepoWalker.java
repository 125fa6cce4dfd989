package norterex;

import java.util.BitSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a repository's commit graph by its parent index.
 */
final class RepoWalker {
  private RepoWalker() {
  }

  /**
   * Collects where two commits' histories part: the commits reachable from one of them only, and of those the ones
   * reachable from the first.
   *
   * @param apart  gets the commits reachable from one commit but not the other
   * @param firstOnly gets the commits reachable from the first commit but not the second
   */
  static void collect(@NotNull ObjectKey first, @NotNull ObjectKey second, @NotNull List apart, @NotNull List firstOnly, @NotNull IntList index) {
    final BitSet fromFirst = reach(first, index);
    final BitSet fromSecond = reach(second, index);
    for (int i = 0; i < index.size(); i++) {
      if (fromFirst.get(i) != fromSecond.get(i)) {
        apart.add(index.get(i));
        if (fromFirst.get(i)) {
          firstOnly.add(index.get(i));
        }
      }
    }
  }

  @NotNull
  private static BitSet reach(@NotNull ObjectKey start, @NotNull IntList index) {
    final BitSet reached = new BitSet(index.size());
    final int first = index.indexOf(start);
    if (first < 0) {
      return reached;
    }
    final int[] stack = new int[index.size()];
    int size = 0;
    stack[size++] = first;
    reached.set(first);
    while (size > 0) {
      for (int parent : index.getParents(stack[--size])) {
        if (!reached.get(parent)) {
          reached.set(parent);
          stack[size++] = parent;
        }
      }
    }
    return reached;
  }
}
