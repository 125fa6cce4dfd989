package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Hands a refreshed model to the repository view; runs in the UI thread.
 */
interface GuiUpdate {
  void apply(@NotNull ProcessContext uiState);
}
