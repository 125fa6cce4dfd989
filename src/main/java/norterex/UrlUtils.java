package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host names of remote URLs, as the hosting accounts compare them.
 */
public final class UrlUtils {

  private UrlUtils() {
  }

  /**
   * @return the host without its port, in lower case; "" for none
   */
  @NotNull
  public static String hostOf(@Nullable String hostAndPort) {
    if (hostAndPort == null) {
      return "";
    }
    final int colon = hostAndPort.lastIndexOf(':');
    final String host = colon > hostAndPort.lastIndexOf(']') ? hostAndPort.substring(0, colon) : hostAndPort;
    return host.toLowerCase(Locale.ROOT);
  }

  @NotNull
  public static String hostOf(@NotNull RemoteUrl url) {
    return hostOf(url.getHost(false));
  }
}
