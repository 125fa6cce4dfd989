package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The user's preferences as they are now.
 */
public interface PreferenceService {

  @NotNull
  SettingsStore getCurrent();
}
