package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The commit HEAD points to when a graph is built.
 */
final class GraphHead {
  @Nullable private final ObjectKey commit;

  GraphHead(@Nullable ObjectKey commit) {
    this.commit = commit;
  }

  @Nullable
  ObjectKey getCommit() {
    return commit;
  }
}
