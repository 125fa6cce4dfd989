package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Where settings' values come from: the store, or a snapshot of them.
 */
public interface SettingsSource {

  @NotNull
  Map<String, String> getValues();

  /**
   * @return no values, so that every setting has its default
   */
  @NotNull
  static SettingsSource defaults() {
    return Map::of;
  }
}
