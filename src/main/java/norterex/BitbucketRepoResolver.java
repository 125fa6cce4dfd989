package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Looks a repository up at Bitbucket, which names it as it is now.
 */
public final class BitbucketRepoResolver {

  private final BitbucketRepo repository;
  private final BitbucketApi api;
  private final BitbucketSettings settings;

  public BitbucketRepoResolver(@NotNull BitbucketRepo repository, @NotNull BitbucketApi api, @NotNull BitbucketSettings settings) {
    this.repository = repository;
    this.api = api;
    this.settings = settings;
  }

  /**
   * @return the repository with the URL to clone it over the account's protocol
   */
  @NotNull
  public BitbucketRepositoryRef resolve() throws IOException {
    return api.getRepository(repository, settings.getProtocol());
  }
}
