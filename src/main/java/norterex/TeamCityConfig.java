package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The TeamCity server a repository's builds run on: {@code teamcity.url} of the repository's Git configuration.
 */
final class TeamCityConfig {
  @NotNull private final RemoteUrl url;

  private TeamCityConfig(@NotNull RemoteUrl url) {
    this.url = url;
  }

  /**
   * @param sslSettings not kept: the client gets the connection settings with its connection
   * @return null if the repository names no server
   */
  @Nullable
  static TeamCityConfig create(@NotNull Config2 config, @NotNull SslSettings sslSettings) {
    final String url = Strings.trimToNull(config.getString("teamcity", null, "url"));
    return url != null ? new TeamCityConfig(RemoteUrl.parse(Strings.withTrailing(url, '/'))) : null;
  }

  /**
   * @return the server's URL, ending with a slash
   */
  @NotNull
  RemoteUrl getUrl() {
    return url;
  }
}
