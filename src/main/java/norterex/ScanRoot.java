package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The part of a work tree a scan covers: directories, each scanned not at all, for its files, or recursively.
 */
public final class ScanRoot {
  private final Map<FilePathSpec, ScanMode> ranges = new HashMap<>();
  private final boolean ignoreCase;

  public ScanRoot(@NotNull Map<FilePathSpec, ScanMode> ranges, boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
    for (Map.Entry<FilePathSpec, ScanMode> entry : ranges.entrySet()) {
      this.ranges.put(key(entry.getKey()), entry.getValue());
    }
  }

  /**
   * @return How the directory is scanned: its own range, RECURSIVE below a recursive range, NONE for a directory
   * in a range of files; null if it isn't covered.
   */
  @Nullable
  public ScanMode getScanMode(@NotNull FilePathSpec path, boolean exact) {
    final ScanMode own = ranges.get(key(path));
    if (own != null || exact) {
      return own;
    }
    final FilePathSpec parent = path.getParent();
    if (parent == null) {
      return null;
    }
    final ScanMode parentMode = ranges.get(key(parent));
    if (parentMode == ScanMode.FILES) {
      return ScanMode.NONE;
    }
    for (FilePathSpec ancestor = parent; ancestor != null; ancestor = ancestor.getParent()) {
      if (ranges.get(key(ancestor)) == ScanMode.RECURSIVE) {
        return ScanMode.RECURSIVE;
      }
    }
    return null;
  }

  /**
   * @return Whether the file (or, unless onlyFiles, the directory) lies in a scanned range.
   */
  public boolean contains(@NotNull FilePathSpec path, boolean onlyFiles) {
    final FilePathSpec parent = path.getParent();
    if (parent == null) {
      return !onlyFiles && ranges.containsKey(key(path));
    }
    final ScanMode mode = getScanMode(parent, false);
    return mode == ScanMode.FILES || mode == ScanMode.RECURSIVE || !onlyFiles && getScanMode(path, false) != null;
  }

  public boolean containsBelow(@NotNull FilePathSpec path) {
    for (FilePathSpec range : ranges.keySet()) {
      if (!range.equals(key(path)) && key(path).contains(range)) {
        return true;
      }
    }
    return false;
  }

  public boolean containsAll(@NotNull ScanRoot other) {
    for (Map.Entry<FilePathSpec, ScanMode> entry : other.ranges.entrySet()) {
      final ScanMode mode = getScanMode(entry.getKey(), false);
      if (mode == null || mode.compareTo(entry.getValue()) < 0) {
        return false;
      }
    }
    return true;
  }

  public boolean covers(@NotNull FilePathSpec path, boolean asDirectory) {
    return asDirectory ? getScanMode(path, false) != null : contains(path, true);
  }

  @NotNull
  private FilePathSpec key(@NotNull FilePathSpec path) {
    return ignoreCase ? path.normalized() : path;
  }

  @Override
  public String toString() {
    return ranges.toString();
  }
}
