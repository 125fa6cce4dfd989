/*
 * Copies the admin path and work tree directory of a Repository3 through a single factory, so
 * later code need not touch the repository again.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The places of an open repository, kept after it is closed.
 */
final class RepositoryAttributes {

  @NotNull
  private final Path gitDir;
  /**
   * Null when the repository reports no work tree directory.
   */
  @Nullable
  private final Path workTree;

  private RepositoryAttributes(@NotNull Path gitDir, @Nullable Path workTree) {
    this.gitDir = gitDir;
    this.workTree = workTree;
  }

  @NotNull
  static RepositoryAttributes of(@NotNull Repository3 repository) {
    // Both paths are read once, here; later changes to the repository are not seen.
    return new RepositoryAttributes(repository.getAdminPath(), repository.getWorkTreeDir());
  }
}
