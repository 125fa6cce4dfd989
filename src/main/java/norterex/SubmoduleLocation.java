/*
 * Locates a submodule's repository at its path below the parent's work tree, or below the parent's
 * own path when there is no work tree, reusing the parent's settings.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class SubmoduleLocation {

   private SubmoduleLocation() {
   }

   @NotNull
   public static RepositoryLocation of(@NotNull RepositoryLocation parent, @NotNull FilePathSpec path) {
      final Path root = parent.getWorkTreeDir() != null ? parent.getWorkTreeDir() : parent.getPath();
      return Repository.locate(FilePathSpec.resolve(root, path), parent.getSettings());
   }
}
