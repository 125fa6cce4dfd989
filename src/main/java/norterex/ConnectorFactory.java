/*
 * Holds static factories. createAdapter builds a ConnectorAdapter from the licence provider,
 * product version, registry and product code. createConnector builds a ServerConnector from the
 * notification listener and that adapter.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the program's connection to the maker's server.
 */
public final class ConnectorFactory {

  /**
   * Private constructor, because the class offers only static methods.
   */
  private ConnectorFactory() {
  }

  @NotNull
  public static ConnectorAdapter createAdapter(@NotNull LicenseProvider licenseProvider, @NotNull ProductVersion product, @NotNull Registry client,
                                               @NotNull ErrorReporter errorReporter, @NotNull HttpClientFactory httpClientFactory, @NotNull String productCode,
                                               @NotNull Executor executor) {
    return new ConnectorAdapter(licenseProvider, product, client, productCode);
  }

  @NotNull
  public static ServerConnector createConnector(@NotNull AppNotificationListener listener, @NotNull SslSettings connectionSettings, @NotNull ConnectorAdapter adapter,
                                                @NotNull HttpClientFactory httpClientFactory, @NotNull LicenseProvider licenseProvider) {
    return new ServerConnector(listener, adapter);
  }
}
