package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs commands on a repository.
 */
public class CommandRunner {

  private final Repository repository;

  public CommandRunner(@NotNull Repository repository) {
    this.repository = repository;
  }

  @NotNull
  public Repository getRepository() {
    return repository;
  }
}
