package norterex;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The values used last, the latest first, kept in the settings: the clone wizard's sources, the repositories added.
 */
public final class RecentList {

  private final Preferences preferences;
  private final String key;

  public RecentList(@NotNull Preferences preferences, @NotNull String key) {
    this.preferences = preferences;
    this.key = key;
  }

  @NotNull
  public List<String> getAll() {
    return new ArrayList<>(Preferences.readSet(key, Set.of(), preferences));
  }

  public void add(@NotNull Object value) {
    final Set<String> values = new LinkedHashSet<>();
    values.add(value.toString());
    values.addAll(getAll());
    Preferences.writeSet(key, values, preferences);
  }
}
