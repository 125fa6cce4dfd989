/*
 * Reads and writes string, boolean, set and path settings in a flat SettingsStore, putting a
 * dotted prefix in front of every key. node makes a child view over the same store: prefix 'ui'
 * with key 'log' gives 'ui.log.', so that node's key 'width' is stored as 'ui.log.width'. The
 * static helpers store a set as newline-joined text and a path as its string form.
 */
package norterex;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Preferences {

  private static final String SEPARATOR = "\n";

  private final SettingsStore store;
  private final String prefix;

  public Preferences(@NotNull SettingsStore store, @NotNull String prefix) {
    this.store = store;
    this.prefix = prefix + ".";
  }

  /**
   * The settings under {@code key} below these.
   */
  @NotNull
  public Preferences node(@NotNull String key) {
    return new Preferences(store, prefix + key);
  }

  @Nullable
  public String getString(@NotNull String key, @Nullable String defaultValue) {
    final String value = store.get(prefix + key);
    return value != null ? value : defaultValue;
  }

  public void putString(@NotNull String key, @Nullable String value) {
    store.set(prefix + key, value);
  }

  public boolean getBoolean(@NotNull String key, boolean defaultValue) {
    final String value = store.get(prefix + key);
    // Only 'true', in any letter case, reads as true; any other stored text reads as false rather
    // than as the default.
    return value != null ? Boolean.parseBoolean(value) : defaultValue;
  }

  public void putBoolean(@NotNull String key, boolean value) {
    store.set(prefix + key, String.valueOf(value));
  }

  /**
   * Clears every key under this prefix, including the keys of child nodes, by setting each one to
   * null.
   */
  public void reset() {
    for (String key : store.getValues().keySet()) {
      if (key.startsWith(prefix)) {
        store.set(key, null);
      }
    }
  }

  @NotNull
  public static Set<String> readSet(@NotNull String key, @NotNull Set<String> defaultValue, @NotNull Preferences preferences) {
    final String value = preferences.getString(key, null);
    if (value == null) {
      return defaultValue;
    }
    // An empty string stands for an empty set, since splitting it would give one empty element;
    // 'a\nb' gives {a, b} in stored order. An element that contains a newline would come back
    // split in two.
    return value.isEmpty() ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(value.split(SEPARATOR)));
  }

  public static void writeSet(@NotNull String key, @Nullable Set<String> value, @NotNull Preferences preferences) {
    // A null set stores null, which readSet later treats as absent and answers with its default.
    preferences.putString(key, value != null ? String.join(SEPARATOR, value) : null);
  }

  @Nullable
  public static Path readPath(@NotNull String key, @NotNull Preferences preferences) {
    final String value = preferences.getString(key, null);
    return value != null ? Path.of(value) : null;
  }

  public static void writePath(@NotNull String key, @Nullable Path value, @NotNull Preferences preferences) {
    preferences.putString(key, value != null ? value.toString() : null);
  }
}
