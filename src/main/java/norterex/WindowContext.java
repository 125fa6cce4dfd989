package norterex;

import org.jetbrains.annotations.NotNull;

public interface WindowContext {

  /**
   * @return the settings the window keeps its state in
   */
  @NotNull
  Preferences getSettings();

  @NotNull
  DialogStore getWindowState();
}
