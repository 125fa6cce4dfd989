package norterex;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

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
}
