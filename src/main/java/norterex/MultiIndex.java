package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Values by key, several for one key.
 */
public final class MultiIndex<K, V> {
  private final Map<K, Set<V>> values = new LinkedHashMap<>();

  @NotNull
  public static <K, V> MultiIndex<K, V> create() {
    return new MultiIndex<>();
  }

  private MultiIndex() {
  }

  public void put(@NotNull K key, @NotNull V value) {
    values.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
  }

  /**
   * @return the values of the key, none if it has none
   */
  @NotNull
  public Set<V> get(@NotNull K key) {
    return Collections.unmodifiableSet(values.getOrDefault(key, Set.of()));
  }
}
