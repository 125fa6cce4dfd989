/*
 * Maps submodule paths to their StatusRecord, taken from the SubmoduleLoader when create runs.
 * Lookups by exact path go through getStatus. getChildren finds nested paths by containment and
 * scans every key each call.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The states of the submodules below a work tree, by path.
 */
final class StatusMap {
  @NotNull
  private final Map<FilePathSpec, StatusRecord> records;

  private StatusMap(@NotNull Map<FilePathSpec, StatusRecord> records) {
    this.records = records;
  }

  @NotNull
  static StatusMap create(@NotNull IndexLoadRequest request, @NotNull StatusScanner scanner, @NotNull SubmoduleLoader loader, boolean ignoreCase) {
    return new StatusMap(loader.getRecords());
  }

  @NotNull
  Set<FilePathSpec> getPaths() {
    // The map's key-set view, not a copy.
    return records.keySet();
  }

  @Nullable
  StatusRecord getStatus(@NotNull FilePathSpec path) {
    return records.get(path);
  }

  /**
   * @return The submodules strictly below the path.
   */
  @NotNull
  Collection<FilePathSpec> getChildren(@NotNull FilePathSpec path) {
    final List<FilePathSpec> result = new ArrayList<>();
    for (FilePathSpec candidate : records.keySet()) {
      // Takes every stored path that path contains except path itself, in the map's iteration
      // order, deeper levels included.
      if (!candidate.equals(path) && path.contains(candidate)) {
        result.add(candidate);
      }
    }
    return result;
  }

  boolean hasNestedRepos() {
    // True as soon as the loader gave any submodule record.
    return !records.isEmpty();
  }
}
