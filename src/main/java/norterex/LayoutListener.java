package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Told when the panes of a {@link MergeLayout} changed.
 */
interface LayoutListener {
  /**
   * @param redrawNow whether the content changed, not only the size
   */
  void onLayoutChanged(@NotNull LayoutState layoutState, boolean redrawNow);
}
