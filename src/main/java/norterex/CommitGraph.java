package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits of a graph by index, as {@link GraphLayoutSorter} orders them into rows. Index 0 is the newest commit and
 * each commit comes before its parents. The sorter walks from the tips down: its parents of a commit are the rows above
 * that lead to it (the commit's children), its children the rows below (the commit's parents), registered through
 * {@link #addChild}.
 */
final class CommitGraph implements GraphContext2 {
  @NotNull private final List<GraphCommit> commits;
  @Nullable private final GraphCommit headCommit;
  private final List<List<Integer>> children = new ArrayList<>();
  private final int[] pendingCounts;

  CommitGraph(@NotNull List<GraphCommit> commits, @Nullable GraphCommit headCommit) {
    this.commits = commits;
    this.headCommit = headCommit;
    for (int i = 0; i < commits.size(); i++) {
      children.add(new ArrayList<>());
    }
    pendingCounts = new int[commits.size()];
  }

  int size() {
    return commits.size();
  }

  @Nullable
  GraphCommit getCommit(int index) {
    return commits.get(index);
  }

  @Override
  public int indexOf(@NotNull GraphCommit commit) {
    return commit.getNodeKey().intValue();
  }

  void forEachParent(int index, @NotNull IntConsumer consumer) {
    for (GraphCommit child : commits.get(index).getChildren()) {
      consumer.accept(indexOf(child));
    }
  }

  @NotNull
  List<Integer> getParents(int index) {
    final List<Integer> parents = new ArrayList<>();
    forEachParent(index, parents::add);
    return parents;
  }

  void addChild(int parent, int child) {
    children.get(parent).add(child);
    pendingCounts[child]++;
  }

  @NotNull
  List<Integer> getChildren(int index) {
    return children.get(index);
  }

  int childCount(int index) {
    return children.get(index).size();
  }

  int getPendingCount(int index) {
    return pendingCounts[index];
  }

  void markParentDone(int child, int parent) {
    pendingCounts[child]--;
  }

  @Nullable
  GraphCommit getHeadCommit() {
    return headCommit;
  }

  @NotNull
  List<GraphCommit> toCommits(@NotNull List<Integer> order) {
    final List<GraphCommit> rows = new ArrayList<>(order.size());
    for (int index : order) {
      rows.add(commits.get(index));
    }
    return rows;
  }
}
