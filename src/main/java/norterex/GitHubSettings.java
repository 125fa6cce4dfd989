/*
 * Describes a GitHub remote by an optional root URL and account name; getHostUrl falls back to the
 * protocol's default base URL when the root URL is null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GitHubSettings extends RemoteDescriptor {

  @Nullable
  RemoteUrl getRootUrl();

  @Nullable
  String getAccount();

  /**
   * @return the web root of the account's server
   */
  @NotNull
  default RemoteUrl getHostUrl() {
    final RemoteUrl rootUrl = getRootUrl();
    return rootUrl != null ? rootUrl : GitHubConnection2.create(getProtocol()).getBaseUrl();
  }
}
