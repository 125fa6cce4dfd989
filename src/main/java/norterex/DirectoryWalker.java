package norterex;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks a work tree depth-first without following symbolic links.
 */
final class DirectoryWalker {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.status.scanner.traversal");

  /**
   * @param precomposeUnicode core.precomposeUnicode; the visitor precomposes the names it reads.
   */
  DirectoryWalker(@Nullable Boolean precomposeUnicode) {
  }

  void walk(@NotNull Path root, @NotNull FileVisitor<Path> visitor) throws IOException {
    Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), Integer.MAX_VALUE, visitor);
  }

  /**
   * @return Whether the walk goes on past a file it couldn't read.
   */
  static boolean handleWalkError(@NotNull Path file, @NotNull IOException ex) {
    LOG.warn("Can't read " + file + ": " + ex.getMessage());
    return true;
  }
}
