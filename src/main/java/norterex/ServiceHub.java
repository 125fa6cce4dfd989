package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What the GitHub pull-request client takes from the application (AppContext): the hosting accounts, which also
 * decide which server certificates are trusted, the error reporting, the usage statistics, the connections and the
 * licence.
 */
public interface ServiceHub {
  @NotNull
  HostingProviderStore getHostingProviders();

  @NotNull
  ErrorReporter getErrorReporter();

  @NotNull
  MessageBundle getMessageBundle();

  @NotNull
  HttpClientFactory getHttpClientFactory();

  @NotNull
  ActivationManager getLicenseManager();
}
