package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitLab server's root URL, the protocol its repositories are cloned with, and the token of the account, if any.
 */
public final class GitLabHost {

  @NotNull
  private final String url;
  @NotNull
  private final Protocol protocol;
  @Nullable
  private final String token;

  GitLabHost(@NotNull String url, @NotNull Protocol protocol, @Nullable String token) {
    this.url = Strings.withTrailing(url, '/');
    this.protocol = protocol;
    this.token = token;
  }

  /**
   * The server of the setting {@code gitlab.url}, gitlab.com by default.
   */
  @NotNull
  public static GitLabHost forProtocol(@NotNull Protocol protocol) {
    return new GitLabHost(Preconditions.checkNotNull(Config.getString("gitlab.url", "https://gitlab.com/")), protocol, null);
  }

  @NotNull
  public String getUrl() {
    return url;
  }

  @NotNull
  public Protocol getProtocol() {
    return protocol;
  }

  @Nullable
  public String getToken() {
    return token;
  }
}
