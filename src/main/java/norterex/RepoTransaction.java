package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository opened for the changes a hosting service makes to it (NorteRexContext.openTransaction); closing the
 * transaction closes the repository.
 */
public final class RepoTransaction implements AutoCloseable {
  @NotNull
  private final Repository3 repository;

  public RepoTransaction(@NotNull Repository3 repository) {
    this.repository = repository;
  }

  @Override
  public void close() {
    repository.close();
  }
}
