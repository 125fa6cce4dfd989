package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the hosting clients ask about the servers they talk to. The app's {@link HostingProviderStore} is the one.
 */
public interface ServerClient {

  /**
   * @param fingerprint a server certificate's SHA-1 fingerprint ("0D:17:...")
   * @return whether the certificate is trusted for the host though the JDK doesn't trust it
   */
  boolean isTrusted(@NotNull String host, @NotNull String fingerprint);
}
