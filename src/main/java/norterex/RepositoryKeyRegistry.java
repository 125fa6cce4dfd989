/*
 * Hands out one shared RepositoryKey per common git directory from a process-wide singleton, so
 * linked worktrees of one repository get the same key. getKey is synchronized because the map is a
 * plain HashMap.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class RepositoryKeyRegistry {

  private static final RepositoryKeyRegistry INSTANCE = new RepositoryKeyRegistry();

  private final Map<Path, RepositoryKey> keys = new HashMap<>();

  @NotNull
  static RepositoryKeyRegistry getInstance() {
    return INSTANCE;
  }

  @NotNull
  synchronized RepositoryKey getKey(@NotNull RepositoryLocation layout) {
    return keys.computeIfAbsent(layout.getCommonGitDir(), RepositoryKey::new);
  }
}
