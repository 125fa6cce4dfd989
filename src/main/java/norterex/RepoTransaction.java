package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A repository opened for the changes a hosting service makes to it (NorteRexContext.openTransaction); closing the
 * transaction closes the repository.
 */
public final class RepoTransaction implements AutoCloseable {
  @NotNull
  private final Repository repository;

  public RepoTransaction(@NotNull Repository repository) {
    this.repository = repository;
  }

  /**
   * @return the repository, whose commands run the git executable
   */
  @NotNull
  public Repository getRepository() {
    return repository;
  }

  @Override
  public void close() {
    repository.getRepository().close();
  }
}
