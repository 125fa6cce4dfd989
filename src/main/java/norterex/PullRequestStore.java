package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The pull requests the program knows of each repository: one cache per repository, by its location, kept as long as
 * the store.
 */
final class PullRequestStore implements GitHubCacheFactory {
  private final Map<Path, GitHubPullRequestCache> caches = new HashMap<>();

  @Override
  public synchronized GitHubPullRequestCache create(@NotNull GraphLayout environment) {
    return caches.computeIfAbsent(Preconditions.checkNotNull(environment.getPath()).toAbsolutePath().normalize(), path -> new GitHubPullRequestCache());
  }

  /**
   * @return the repository's cache, null if the store has none
   */
  @Nullable
  public synchronized GitHubPullRequestCache findRepository(@NotNull RepoKey key) {
    return caches.get(key.directory().toAbsolutePath().normalize());
  }

  /**
   * @return the cached pull request of that number, null if the cache has none
   */
  @Nullable
  public static PullRequestNode lookup(@NotNull GitHubPullRequestCache repository, @NotNull PullRequestId id) {
    for (PullRequestNode pullRequest : repository.getPullRequests()) {
      if (pullRequest.getNumber() == id.number()) {
        return pullRequest;
      }
    }
    return null;
  }
}
