package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The settings and window bounds of the clone wizard's dialogs.
 */
final class CloneContext implements WindowContext {

  private final SettingsStore settings;

  CloneContext(@NotNull SettingsStore settings) {
    this.settings = settings;
  }

  @NotNull
  @Override
  public Preferences getSettings() {
    return new Preferences(settings, "clone");
  }

  @NotNull
  @Override
  public DialogStore getWindowState() {
    return settings.getWindowSettings().getStore();
  }
}
