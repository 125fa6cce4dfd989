/*
 * Static checks on work-tree paths that never follow symbolic links.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The kind of a file as the work tree holds it, without following symbolic links.
 */
final class FileKinds {

  private FileKinds() {
  }

  @NotNull
  static FileKind kindOf(@NotNull Path path) {
    // Symlinks are tested first, so a link to a directory is SYMLINK, not DIR.
    if (Files.isSymbolicLink(path)) {
      return FileKind.SYMLINK;
    }
    return Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) ? FileKind.DIR : FileKind.FILE;
  }

  static boolean isExecutable(@NotNull Path path) {
    // False on Windows and for symlinks, whatever the link target's permissions.
    return !PlatformFlags.isWindows() && !Files.isSymbolicLink(path) && Files.isExecutable(path);
  }

  @NotNull
  static String readLinkTarget(@NotNull Path path) throws RepoException {
    try {
      return Files.readSymbolicLink(path).toString();
    }
    catch (IOException e) {
      // IO failures, such as a path that is not a link, become RepoException.
      throw new RepoException(e);
    }
  }
}
