/*
 * Static list and set helpers that each build and return a new collection, leaving the given ones
 * unchanged, except setAll, which refills its target.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Lists {

  private Lists() {
  }

  @NotNull
  public static <T> List<T> copyOf(@NotNull Collection<? extends T> items) {
    return new ArrayList<>(items);
  }

  @NotNull
  public static <T> List<T> toList(@NotNull Iterable<? extends T> items) {
    final List<T> list = new ArrayList<>();
    items.forEach(list::add);
    return list;
  }

  @NotNull
  public static <T> List<T> sorted(@NotNull Collection<? extends T> items, @NotNull Comparator<? super T> comparator) {
    final List<T> list = new ArrayList<>(items);
    list.sort(comparator);
    return list;
  }

  /**
   * The first {@code max} items as they are, then the others in the given order.
   */
  @NotNull
  public static <T> List<T> orderForDisplay(@NotNull List<? extends T> items, int max, @NotNull Comparator<? super T> order) {
    // max is clamped to [0, size]: items [d, a, c, b] with max 2 give [d, a, b, c]; a negative max
    // sorts everything.
    final List<T> result = new ArrayList<>(items.subList(0, Math.min(Math.max(max, 0), items.size())));
    result.addAll(sorted(items.subList(result.size(), items.size()), order));
    return result;
  }

  @NotNull
  public static <T> List<T> reverse(@NotNull List<? extends T> items) {
    final List<T> list = new ArrayList<>(items);
    Collections.reverse(list);
    return list;
  }

  @Nullable
  public static <T> T first(@NotNull List<? extends T> items) {
    return items.isEmpty() ? null : items.get(0);
  }

  @Nullable
  public static <T> T last(@NotNull List<? extends T> items) {
    return items.isEmpty() ? null : items.get(items.size() - 1);
  }

  /**
   * Searches a list sorted by the order that the comparison function describes: it returns a negative value for
   * elements before the wanted one. Returns the index, or (-insertion point - 1) if not found.
   */
  public static <T> int binarySearch(@NotNull List<? extends T> items, @NotNull ToIntFunction<? super T> comparison) {
    int low = 0;
    int high = items.size() - 1;
    while (low <= high) {
      // The unsigned shift keeps the midpoint right even if low + high overflows int.
      final int mid = (low + high) >>> 1;
      final int cmp = comparison.applyAsInt(items.get(mid));
      if (cmp < 0) {
        low = mid + 1;
      }
      else if (cmp > 0) {
        high = mid - 1;
      }
      else {
        return mid;
      }
    }
    // Searching 25 in [10, 20, 30] ends with low = 2 and returns -3, the insertion point being 2.
    return -(low + 1);
  }

  @SafeVarargs
  @NotNull
  public static <T> List<T> concat(@NotNull Collection<? extends T>... collections) {
    final List<T> list = new ArrayList<>();
    for (Collection<? extends T> collection : collections) {
      list.addAll(collection);
    }
    return list;
  }

  @SafeVarargs
  @NotNull
  public static <T> Set<T> union(@NotNull Collection<? extends T>... collections) {
    // Keeps first-seen order and drops duplicates, unlike concat.
    final Set<T> set = new LinkedHashSet<>();
    for (Collection<? extends T> collection : collections) {
      set.addAll(collection);
    }
    return set;
  }

  /**
   * @return the items that are not null
   */
  @SafeVarargs
  @NotNull
  public static <T> Set<T> setOf(T... items) {
    final Set<T> set = new LinkedHashSet<>();
    Collections.addAll(set, items);
    // A LinkedHashSet holds at most one null, so this single removal drops it.
    set.remove(null);
    return set;
  }

  @NotNull
  public static <T> Set<T> difference(@NotNull Set<? extends T> items, @NotNull Set<?> removed) {
    // A HashSet, so the order of items is not kept.
    final Set<T> set = new HashSet<>(items);
    set.removeAll(removed);
    return set;
  }

  /**
   * Keeps the first element of each key, in order.
   */
  @NotNull
  public static <T> List<T> distinct(@NotNull List<? extends T> items, @NotNull Function<? super T, ?> key) {
    final Map<Object, T> map = new LinkedHashMap<>();
    for (T item : items) {
      // A null key counts as one key of its own.
      map.putIfAbsent(key.apply(item), item);
    }
    return new ArrayList<>(map.values());
  }

  @NotNull
  public static <T, R> List<R> transform(@NotNull Collection<? extends T> items, boolean skipNulls, @NotNull Function<? super T, ? extends R> function) {
    final List<R> list = new ArrayList<>(items.size());
    for (T item : items) {
      final R result = function.apply(item);
      if (result != null || !skipNulls) {
        list.add(result);
      }
    }
    return list;
  }

  /**
   * target is cleared before items is read, so passing the same collection as both leaves it
   * empty.
   */
  public static <T> void setAll(@NotNull Collection<T> target, @NotNull Collection<? extends T> items) {
    target.clear();
    target.addAll(items);
  }

  @NotNull
  public static String join(@NotNull Collection<?> items) {
    // Nulls appear as "null".
    return items.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
