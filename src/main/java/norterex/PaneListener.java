package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Told when the content of a pane changed.
 */
interface PaneListener {
  void paneChanged(@NotNull ControlPane pane);
}
