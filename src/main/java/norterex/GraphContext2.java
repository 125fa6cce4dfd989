package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The graph a {@link PriorityCalculator} ranks lanes of.
 */
interface GraphContext2 {
  /**
   * @return the commit's place in the graph, the newest commit first
   */
  int indexOf(@NotNull GraphCommit commit);
}
