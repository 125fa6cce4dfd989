/*
 * Keeps directory paths with their ScanMode in insertion order, copied from the constructor's map,
 * and hands out read-only views. Only code in the same package can add or replace entries, through
 * put.
 */
package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Directories of a work tree with how far each is scanned.
 */
public final class ScanRanges {
  /**
   * The LinkedHashMap keeps paths in first-insertion order, and replacing a mode through put
   * leaves a path in its place.
   */
  private final Map<FilePathSpec, ScanMode> ranges = new LinkedHashMap<>();

  public ScanRanges(@NotNull Map<FilePathSpec, ScanMode> ranges) {
    this.ranges.putAll(ranges);
  }

  @NotNull
  public Map<FilePathSpec, ScanMode> getRanges() {
    // The view is live, so later put calls show through it.
    return Collections.unmodifiableMap(ranges);
  }

  @NotNull
  public Set<FilePathSpec> getPaths() {
    return Collections.unmodifiableSet(ranges.keySet());
  }

  @Nullable
  public ScanMode get(@NotNull FilePathSpec path) {
    return ranges.get(path);
  }

  void put(@NotNull FilePathSpec path, @NotNull ScanMode mode) {
    ranges.put(path, mode);
  }
}
