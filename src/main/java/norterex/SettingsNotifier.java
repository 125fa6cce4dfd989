package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Tells its listeners when the settings of an id change.
 */
public final class SettingsNotifier extends Notifier {

  public void addListener(@NotNull String id, @NotNull SettingsListener listener) {
    addListener(listener, new String[]{id});
  }
}
