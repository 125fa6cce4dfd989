package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the model that provides the settings.
 */
public interface SettingsHolder {

  @NotNull
  SettingsProvider getModel();
}
