/*
 * Writes text into a new UTF-8 temporary file with a message prefix and a .txt suffix, and deletes
 * such files without throwing.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class TempFiles {

  private static final Logger LOGGER = LoggerFactory.getLogger("norterex.tempfiles");

  private TempFiles() {
  }

  @NotNull
  static Path write(@NotNull String content, @NotNull FileSystem fileSystem) throws RepoException {
    try {
      final Path file = fileSystem.createTempFile("message", ".txt");
      Files.writeString(file, content, StandardCharsets.UTF_8);
      return file;
    }
    catch (IOException e) {
      // A failure to create the file or to write it surfaces as RepoException.
      throw new RepoException("Failed to write a temporary file", e);
    }
  }

  static void delete(@NotNull Path file) {
    try {
      Files.deleteIfExists(file);
    }
    catch (IOException e) {
      // Deletion failures are only logged, and a file already gone is not a failure.
      LOGGER.warn("Failed to delete " + file + ": " + e.getMessage());
    }
  }
}
