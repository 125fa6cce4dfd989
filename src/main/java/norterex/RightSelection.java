package norterex;

import org.jetbrains.annotations.NotNull;

interface RightSelection {
  /**
   * @return the lines of the right pane that the diff maps this selection to
   */
  @NotNull
  PaneSelection getRightSelection();
}
