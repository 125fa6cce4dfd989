package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * The key under which the secure store keeps the credentials of a server.
 */
public final class HostKeys {

  private HostKeys() {
  }

  /**
   * @return scheme, host and port of the URL, e.g. {@code https://ci.example.com:8443}
   */
  @NotNull
  public static String fromUrl(@NotNull String url) {
    final RemoteUrl parsed = RemoteUrl.parse(url);
    return (parsed.getScheme() + "://" + parsed.getHost(true)).toLowerCase(Locale.ROOT);
  }
}
