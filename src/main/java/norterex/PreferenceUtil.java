/*
 * Reads and writes preference values as the toString text of named constants, using the given
 * Preferences for storage.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PreferenceUtil {

  private PreferenceUtil() {
  }

  @NotNull
  public static <T extends NamedConstant> T getValue(@NotNull String key, @NotNull T defaultValue,
                                                     @NotNull List<T> values, @NotNull Preferences preferences) {
    // When nothing is stored, name is null and no constant's text equals it, so defaultValue is
    // returned; an unknown stored name also falls back to it. If two constants share a text, the
    // first one in values wins.
    final String name = preferences.getString(key, null);
    for (T value : values) {
      if (value.toString().equals(name)) {
        return value;
      }
    }
    return defaultValue;
  }

  public static void setValue(@NotNull String key, @NotNull NamedConstant value, @NotNull Preferences preferences) {
    preferences.putString(key, value.toString());
  }

  public static void putString(@NotNull String key, @Nullable String value, @NotNull Preferences preferences) {
    preferences.putString(key, value);
  }
}
