package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens repositories as a Git executable sees them: with the user and system configuration of its environment.
 */
public final class RepositoryOpener {
  @NotNull private final ConfigScope2 scope;

  public RepositoryOpener(@NotNull ConfigScope2 scope) {
    this.scope = scope;
  }

  /**
   * @param location the work tree or git directory of the repository
   * @param policy   what happens to objects the repository lacks
   * @return the open repository; the caller releases it
   */
  @NotNull
  public RepositoryHandle open(@NotNull Path location, @NotNull ReachabilityPolicy policy) throws RepoException {
    final RepositoryLocation found = RepositoryLocation.detect(location, scope, true);
    return new RepositoryHandle(Repository3.openWithFilter(found.getWorkTreeDir(), found.getGitDir(), scope, policy));
  }
}
