package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A path of the work tree to refresh, with how much of the tree it stands for.
 */
final class PathSpec {
  @NotNull private final FilePathSpec path;
  @NotNull private final PathScope scope;

  PathSpec(@NotNull FilePathSpec path, @NotNull PathScope scope) {
    this.path = path;
    this.scope = scope;
  }

  /**
   * @return the ranges of the work tree that cover the paths: a directory with all below it, a file by its directory's
   * files
   */
  @NotNull
  static Map<FilePathSpec, ScanMode> toRanges(@NotNull Collection<PathSpec> paths, @NotNull Path workTree) {
    final Map<FilePathSpec, ScanMode> ranges = new LinkedHashMap<>();
    for (PathSpec spec : paths) {
      final FilePathSpec parent = spec.path.getParent();
      if (parent != null && !Files.isDirectory(FilePathSpec.resolve(workTree, spec.path))) {
        ranges.putIfAbsent(parent, ScanMode.FILES);
      }
      else {
        ranges.put(spec.path, ScanMode.RECURSIVE);
      }
    }
    return ranges;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof PathSpec other && path.equals(other.path) && scope == other.scope;
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, scope);
  }

  @Override
  public String toString() {
    return path.isEmpty() ? "/" : path.toString();
  }
}
