/*
 * Gives access to the main window container of the UI.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface UiContext {

  @NotNull
  WindowContainer getMainWindow();
}
