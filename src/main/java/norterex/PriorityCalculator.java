package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Orders the tips of lanes: the lower priority first, then the lower secondary priority (a commit without one after
 * those with one), then the newer commit. A lane takes the commits of its first-parent line that no earlier lane took.
 */
abstract class PriorityCalculator implements Comparator<GraphCommit> {
  private static final Comparator<Integer> NULLS_LAST = Comparator.nullsLast(Comparator.naturalOrder());

  @NotNull private final GraphContext2 graph;

  protected PriorityCalculator(@NotNull GraphContext2 graph) {
    this.graph = graph;
  }

  @Nullable
  public abstract Integer getPriority(GraphCommit commit);

  @Nullable
  public abstract Integer getSecondary(GraphCommit commit);

  @Override
  public int compare(GraphCommit first, GraphCommit second) {
    int result = NULLS_LAST.compare(getPriority(first), getPriority(second));
    if (result == 0) {
      result = NULLS_LAST.compare(getSecondary(first), getSecondary(second));
    }
    return result != 0 ? result : Integer.compare(graph.indexOf(first), graph.indexOf(second));
  }
}
