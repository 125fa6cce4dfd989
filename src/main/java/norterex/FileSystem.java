/*
 * Creates temporary files in one directory, making it first if missing; the prefix comes from the
 * name's last component, and createTempFile inserts a unique part before the suffix.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class FileSystem {

  private final Path directory;

  public FileSystem(@NotNull Path directory) {
    this.directory = directory;
  }

  @NotNull
  public Path createTempFile(@NotNull String name, @NotNull String suffix) throws IOException {
    Files.createDirectories(directory);
    return Files.createTempFile(directory, Strings.sanitize(FilePathSpec.parse(name).getName()) + "-", suffix);
  }
}
