/*
 * An immutable snapshot of the key-value settings that a SettingsSource gives when of is called.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class Settings {

  private final Map<String, String> values;

  private Settings(@NotNull Map<String, String> values) {
    // Map.copyOf makes an unmodifiable copy that throws on null keys or values.
    this.values = Map.copyOf(values);
  }

  @NotNull
  public static Settings of(@NotNull SettingsSource source) {
    return new Settings(source.getValues());
  }

  @NotNull
  public Map<String, String> getValues() {
    return values;
  }
}
