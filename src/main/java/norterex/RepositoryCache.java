/*
 * Empties a cache directory by deleting each file listed in it. A missing directory does nothing,
 * and an I/O failure is only logged as a warning, never thrown.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The cached user images (gravatar.com), one file each in a directory.
 */
public final class RepositoryCache {

  private static final Logger log = LoggerFactory.getLogger("norterex.avatars");

  @NotNull
  private final Path directory;

  public RepositoryCache(@NotNull Path directory) {
    this.directory = directory;
  }

  public void clear() {
    if (!Files.isDirectory(directory)) {
      return;
    }

    try {
      // A failure on one file ends the loop, so the files after it stay until the next clear.
      for (Path file : StreamUtil.listDirectory(directory)) {
        Files.deleteIfExists(file);
      }
    } catch (IOException e) {
      log.warn("Failed to clear the image cache " + directory + ": " + e.getMessage());
    }
  }
}
