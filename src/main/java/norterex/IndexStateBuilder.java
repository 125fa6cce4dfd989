/*
 * Gathers the entry paths, keyed by their string form, while the index is read, then wraps them in
 * a PathStore inside a new IndexState. Of add's arguments, only the path is kept.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the paths of an index while it is read.
 */
final class IndexStateBuilder {
  private final Map<String, FilePathSpec> paths = new HashMap<>();

  IndexStateBuilder(@Nullable ObjectKey headId) {
  }

  void add(@NotNull FilePathSpec path, long changedNanos, ObjectKey id, boolean extended, ConflictStage stage, boolean skipWorktree,
           boolean assumeValid, boolean intentToAdd, FileMode2 mode, long modifiedNanos, long size, int nameLength, int flags) {
    // Entries with the same path string, such as one path in several conflict stages, keep a
    // single entry: the last one added.
    paths.put(path.getPath(), path);
  }

  @NotNull
  IndexState build() {
    // Each build wraps the same map, so paths added after a build also show up in the earlier
    // state.
    return new IndexState(new PathStore(paths));
  }
}
