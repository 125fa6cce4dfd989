/*
 * Builds a Context2 from pull request info and repository data through its only static factory.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ContextFactory {
  private ContextFactory() {
  }

  @NotNull
  static Context2 create(@NotNull PullRequestInfo info, @NotNull RepositoryData repositoryData) {
    return new Context2(info, repositoryData);
  }
}
