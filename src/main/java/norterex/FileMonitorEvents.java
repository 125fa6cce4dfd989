package norterex;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The changes a {@link FileMonitor} saw in a repository: whether HEAD or a ref changed, and the paths of the work tree
 * that changed, files and directories apart.
 */
final class FileMonitorEvents {
  private final boolean commitChanges;
  @NotNull private final Set<FilePathSpec> files;
  @NotNull private final Set<FilePathSpec> directories;

  FileMonitorEvents(boolean commitChanges, @NotNull Set<FilePathSpec> files, @NotNull Set<FilePathSpec> directories) {
    this.commitChanges = commitChanges;
    this.files = files;
    this.directories = directories;
  }

  boolean hasCommitChanges() {
    return commitChanges;
  }

  /**
   * @return the changed files, directories or both as paths to refresh
   */
  @NotNull
  Set<PathSpec> getPaths(boolean files, boolean directories) {
    final Set<PathSpec> paths = new LinkedHashSet<>();
    if (files) {
      this.files.forEach(path -> paths.add(new PathSpec(path, PathScope.DIRECT)));
    }
    if (directories) {
      this.directories.forEach(path -> paths.add(new PathSpec(path, PathScope.DIRECT)));
    }
    return paths;
  }
}
