package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Where the clone wizard's path fields start browsing while they are empty.
 */
final class CloneLocation {

  private final Path directory;

  CloneLocation(@NotNull Path directory) {
    this.directory = directory;
  }

  @NotNull
  Path getDirectory() {
    return directory;
  }
}
