package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Chooses the commits of a graph from those a walk meets, newest first.
 */
interface ObjectFilter {
  /**
   * @return whether the graph takes the commit; asked once for each commit the walk meets
   */
  boolean accept(@NotNull ObjectKey commitId);

  /**
   * @return whether the filter takes no further commit, so the walk may stop
   */
  boolean isDone();
}
