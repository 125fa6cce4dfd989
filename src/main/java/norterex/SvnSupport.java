package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Tells SVN working copies, which the program can't open.
 */
final class SvnSupport {

  private SvnSupport() {
  }

  /**
   * @return whether the path or a directory above it holds SVN's administrative directory
   */
  static boolean isWorkingCopy(@NotNull Path path) {
    for (Path directory = path.toAbsolutePath(); directory != null; directory = directory.getParent()) {
      if (Files.isDirectory(directory.resolve(".svn"))) {
        return true;
      }
    }
    return false;
  }
}
