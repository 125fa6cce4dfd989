package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The storages of the repositories the program reads, one per repository, found by its common git directory.
 */
final class Registry2 {
  private static final Registry2 INSTANCE = new Registry2();

  private final Map<Path, Storage> storages = new ConcurrentHashMap<>();

  @NotNull
  static Registry2 getInstance() {
    return INSTANCE;
  }

  @NotNull
  Storage forLayout(@NotNull RepositoryLocation location) {
    return storages.computeIfAbsent(location.getCommonGitDir().toAbsolutePath().normalize(), dir -> new Storage());
  }
}
