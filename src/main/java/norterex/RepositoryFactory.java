package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the roots of work trees as the configured Git executable sees them.
 */
final class RepositoryFactory {

  private final ConfigScope2 config;

  RepositoryFactory(@NotNull ConfigScope2 config) {
    this.config = config;
  }

  boolean isRepository(@NotNull Path directory) {
    return Repository3.isWorkTreeRoot(directory, config);
  }
}
