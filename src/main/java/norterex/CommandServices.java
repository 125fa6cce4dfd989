package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the commands of the history take from the application: window settings and formatting.
 */
public final class CommandServices {

  private final WindowSettings preferences;
  private final CommandConfig config;

  public CommandServices(@NotNull WindowSettings preferences, @NotNull CommandConfig config) {
    this.preferences = preferences;
    this.config = config;
  }

  @NotNull
  public WindowSettings getPreferences() {
    return preferences;
  }

  @NotNull
  public CommandConfig getConfig() {
    return config;
  }
}
