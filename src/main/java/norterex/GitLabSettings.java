package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitLab account: the server's root URL and the path below it, the token, and the user the token belongs to.
 */
public final class GitLabSettings extends RemoteSettings implements GitLabDescriptor {

  @Nullable
  private RemoteUrl url;
  @NotNull
  private String path = "";
  @Nullable
  private String token;
  @NotNull
  private ResponseTransform<String> login = new ResponseTransform<>();

  public GitLabSettings(@NotNull Object owner) {
    super(owner);
  }

  @Override
  public boolean isOAuthSupported() {
    return true;
  }

  @NotNull
  @Override
  public String getRemoteName() {
    return "gitlab";
  }

  @Nullable
  public RemoteUrl getUrl() {
    return url;
  }

  public void setUrl(@Nullable RemoteUrl url) {
    this.url = url;
  }

  @NotNull
  @Override
  public String getPath() {
    return path;
  }

  public void setPath(@NotNull String path) {
    this.path = path;
  }

  @Nullable
  @Override
  public String getHost() {
    return url != null ? url.getHost(true) : null;
  }

  @Nullable
  public String getToken() {
    return token;
  }

  public void setToken(@Nullable String token) {
    this.token = token;
  }

  @Nullable
  public String getLogin() {
    return login.get();
  }

  /**
   * @param login where the connection check puts the user's login
   */
  public void setCallback(@NotNull ResponseTransform<String> login) {
    this.login = login;
  }
}
