package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitLabHostFactory {

  private GitLabHostFactory() {
  }

  /**
   * The server of the account with its token, its repositories cloned over the account's protocol.
   */
  @NotNull
  public static GitLabHost create(@NotNull GitLabSettings settings, @NotNull AccountStore license) {
    final RemoteUrl url = settings.getUrl();
    final String root = url != null ? url.format(false) : GitLabHost.forProtocol(settings.getProtocol()).getUrl();
    return new GitLabHost(root, settings.getProtocol(), settings.getToken());
  }
}
