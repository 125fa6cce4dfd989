/*
 * Collects change records by path spec, keeping the first record put for each spec. The merge
 * helpers either return an existing input unchanged or build a new map holding both inputs,
 * counting each new map in the first slot of the caller's array.
 */
package norterex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps path specs to change records; for each spec the first record put is kept.
 */
class RefMap {

  private final Map entries = new HashMap();

  private RefMap() { }

  public static RefMap of(@NotNull ChangeRecord x) {
    RefMap map = new RefMap();
    put(x, map.entries);
    return map;
  }

  /**
   * Returns x itself when both specs are equal, so the result is a ChangeRecord or a RefMap and
   * callers must check its type.
   */
  public static Object merge(@NotNull ChangeRecord x, @NotNull ChangeRecord y, @NotNull long[] mergeCount) {
    if (Objects.equals(x.getSpec(), y.getSpec())) {
      return x;
    }
    RefMap xym = new RefMap();
    mergeCount[0]++;
    put(x, xym.entries);
    put(y, xym.entries);
    return xym;
  }

  /**
   * Equal key sets return x and drop y's records; otherwise x is copied first, so x's record wins
   * on any shared spec.
   */
  public static Object mergeMaps(@NotNull RefMap x, @NotNull RefMap y, @NotNull long[] mergeCount) {
    if (x.keys().equals(y.keys())) {
      return x;
    }
    RefMap xym = new RefMap();
    mergeCount[0]++;
    for (FilePathSpec xv : (Set<FilePathSpec>) x.entries.keySet()) {
      put((ChangeRecord) x.entries.get(xv), xym.entries);
    }
    for (FilePathSpec yv : (Set<FilePathSpec>) y.entries.keySet()) {
      put((ChangeRecord) y.entries.get(yv), xym.entries);
    }
    return xym;
  }

  /**
   * @return A set of paths mapped by this instance.
   */
  @NotNull
  public Set keys() {
    return Collections.unmodifiableSet(entries.keySet());
  }


  @Nullable
  public ChangeRecord lookup(@Nullable FilePathSpec spec) {
    return (ChangeRecord) entries.get(spec);
  }

  /**
   * compute keeps an existing value, which makes the first record win.
   */
  private static void put(@NotNull ChangeRecord entry, Map map) {
    map.compute(entry.getSpec(),
                (BiFunction<FilePathSpec, ChangeRecord, ChangeRecord>) (spec, vec) -> vec != null ? vec : entry);
  }
}
