package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A Bitbucket repository as the server names it, with the URL to clone it from.
 */
public final class BitbucketRepositoryRef implements RepositoryEntry {

  @NotNull
  private final BitbucketRepo repository;
  @NotNull
  private final RemoteUrl url;

  BitbucketRepositoryRef(@NotNull BitbucketRepo repository, @NotNull RemoteUrl url) {
    this.repository = repository;
    this.url = url;
  }

  @NotNull
  public BitbucketRepo getRepository() {
    return repository;
  }

  @NotNull
  public RemoteUrl getUrl() {
    return url;
  }

  @NotNull
  @Override
  public RemoteUrl getSelection() {
    return url;
  }

  @NotNull
  @Override
  public String getName() {
    return repository.getName();
  }
}
