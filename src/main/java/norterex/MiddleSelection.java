package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A selection in a side pane that maps to lines of the middle pane.
 */
interface MiddleSelection {
  /**
   * @return the lines of the middle pane that the diff maps this selection to
   */
  @NotNull
  PaneSelection getMiddleSelection();
}
