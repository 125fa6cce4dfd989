/*
 * Exposes a SettingsHolder as a SettingsProvider, fetching the holder's current model on every
 * call so answers follow whichever model it returns.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Adapts a {@link SettingsHolder} to a {@link SettingsProvider}.
 */
public final class SettingsAdapter implements SettingsProvider {

  private final SettingsHolder source;

  public SettingsAdapter(@NotNull SettingsHolder source) {
    this.source = source;
  }

  @Override
  public Settings getSnapshot() {
    return source.getModel().getSnapshot();
  }

  @Override
  public int getIntSetting() {
    return source.getModel().getIntSetting();
  }
}
