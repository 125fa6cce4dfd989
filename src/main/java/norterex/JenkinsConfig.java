package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Jenkins job a repository's builds run in: {@code jenkins.url} of the repository's Git configuration, the job's
 * URL (e.g. {@code https://ci.example.com/job/project/}).
 */
final class JenkinsConfig {
  @NotNull private final RemoteUrl url;
  @NotNull private final SslSettings sslSettings;

  private JenkinsConfig(@NotNull RemoteUrl url, @NotNull SslSettings sslSettings) {
    this.url = url;
    this.sslSettings = sslSettings;
  }

  /**
   * @param sslSettings how the connections check the server's certificate
   * @return null if the repository names no job
   */
  @Nullable
  static JenkinsConfig create(@NotNull Config2 config, @NotNull SslSettings sslSettings) {
    final String url = Strings.trimToNull(config.getString("jenkins", null, "url"));
    return url != null ? new JenkinsConfig(RemoteUrl.parse(url.endsWith("/") ? url : url + "/"), sslSettings) : null;
  }

  /**
   * @return the job's URL, ending with a slash
   */
  @NotNull
  RemoteUrl getUrl() {
    return url;
  }

  @NotNull
  SslSettings getSslSettings() {
    return sslSettings;
  }
}
