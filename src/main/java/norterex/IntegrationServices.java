package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * What the CI providers take from the app context: the executor, the secure store and the connections.
 */
public interface IntegrationServices {
  /**
   * @return the program's {@link BackgroundExecutor}
   */
  @NotNull
  Executor getExecutor();

  /**
   * @return the secure store, which keeps the CI servers' credentials by {@link HostKeys host}
   */
  @NotNull
  RepositorySpec getAccountStore();

  /**
   * @return how connections check a server's certificate
   */
  @NotNull
  SslSettings getConnectionSettings();

  /**
   * @return what opens the connections of the requests a window sends
   */
  @NotNull
  HttpClientFactory createConnectionContext(@NotNull ProcessContext context);
}
