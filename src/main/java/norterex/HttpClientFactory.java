/*
 * Creates an HTTP connection for a URL with 30-second connect and read timeouts and with redirects
 * followed. openConnection does not connect yet, so callers can still set headers and the request
 * method.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the HTTP connections of the hosting clients.
 */
public final class HttpClientFactory {

  private static final int TIMEOUT_MILLIS = 30_000;

  @NotNull
  public HttpURLConnection open(@NotNull URL url) throws IOException {
    // The cast fails with ClassCastException for a URL whose protocol is neither http nor https.
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    connection.setInstanceFollowRedirects(true);
    return connection;
  }
}
