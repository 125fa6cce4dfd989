package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a repository (by its common directory); the registry hands out one key per repository.
 */
public final class RepositoryKey {

  @NotNull
  private final Path commonDir;

  RepositoryKey(@NotNull Path commonDir) {
    this.commonDir = commonDir;
  }
}
