package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The CI service a repository is configured for (Jenkins, TeamCity, GitHub Actions).
 */
public interface StatusProvider {
  @NotNull
  RemoteUrl getWebUrl();

  /**
   * @param commits  the branches whose builds are asked for
   * @param requests the pull requests whose builds are asked for
   * @return the builds by branch and the builds by pull request, each a {@link MultiValueMap} of {@link StatusEntry}
   * @throws CancelException when cancelled, when no credentials were given or the service refused them
   */
  @NotNull
  Pair queryStatuses(@NotNull Set commits, @NotNull Set requests, @NotNull RepoMonitor monitor) throws RepoException;
}
