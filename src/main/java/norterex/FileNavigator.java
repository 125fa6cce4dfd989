package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Goes to a file the log links to: the work tree's file in the work-tree mode.
 */
final class FileNavigator {
  private FileNavigator() {
  }

  static void navigateToFile(@NotNull FilePathSpec file, @NotNull Path root, @NotNull NodeProvider nodes) {
    nodes.selectFile(file);
  }
}
