/*
 * Reads the shallow file under a git directory into a set of object keys, one per non-blank line.
 * A missing file yields an empty set; any other read error becomes an IllegalStateException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The "shallow" file of a git directory: the commits whose parents are not in the repository.
 */
final class RepositoryFiles {

  @NotNull
  private final Path file;

  private RepositoryFiles(@NotNull Path file) {
    this.file = file;
  }

  @NotNull
  static RepositoryFiles of(@NotNull Path gitDir) {
    // Only the path is resolved here; the file is read again on each read() call.
    return new RepositoryFiles(gitDir.resolve("shallow"));
  }

  @NotNull
  Set<ObjectKey> read() {
    final Set<ObjectKey> ids = new HashSet<>();
    try {
      for (String line : Files.readAllLines(file)) {
        if (!line.isBlank()) {
          ids.add(ObjectKeyFactory.parse(line));
        }
      }
    }
    catch (NoSuchFileException ex) {
      return ids;
    }
    catch (IOException ex) {
      throw new IllegalStateException("Can't read " + file, ex);
    }
    return ids;
  }
}
