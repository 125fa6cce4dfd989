package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows in the other panes of the merge editor the lines a pane's selection maps to.
 */
interface SelectionSync {
  void apply(@NotNull PaneState selection);
}
