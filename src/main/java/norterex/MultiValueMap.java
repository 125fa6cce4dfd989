package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Values by key, several to a key, in the order they were put.
 */
public final class MultiValueMap<K, V> {
  private final Map<K, List<V>> values = new LinkedHashMap<>();

  private MultiValueMap() {
  }

  @NotNull
  public static <K, V> MultiValueMap<K, V> create() {
    return new MultiValueMap<>();
  }

  public void put(K key, V value) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  public void putAll(K key, @NotNull Collection<? extends V> added) {
    values.computeIfAbsent(key, k -> new ArrayList<>()).addAll(added);
  }

  @NotNull
  public Set<K> keySet() {
    return Collections.unmodifiableSet(values.keySet());
  }

  /**
   * @return the key's values, empty if it has none
   */
  @NotNull
  public List<V> get(K key) {
    return Collections.unmodifiableList(values.getOrDefault(key, List.of()));
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
