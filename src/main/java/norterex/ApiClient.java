/*
 * Sends HTTP requests that accept JSON, optionally with an Authorization header and optionally
 * posting a URL-encoded form, and turns error statuses into exceptions. send opens the connection
 * through the factory, writes any body and checks the status. readJson then parses the reply of a
 * connection that passed that check. readError builds the error text for send from the server's
 * error body or status message.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Sends the REST requests of the hosting clients and reads their JSON replies.
 */
public final class ApiClient implements EventListener {

  private final HttpClientFactory factory;
  private final ProcessContext context;

  public ApiClient(@NotNull HttpClientFactory factory, @NotNull ProcessContext context) {
    this.factory = factory;
    this.context = context;
  }

  /**
   * @param authorization the Authorization header, if any
   * @param form          a form to post, or null for a GET
   * @return the connection, its status checked: 401 is an {@link HttpStatusException}, another error an {@link IOException}
   */
  @NotNull
  public HttpURLConnection send(@NotNull URL url, @Nullable String authorization, @Nullable String form) throws IOException {
    final HttpURLConnection connection = factory.open(url);
    // Request properties must all be set before the body is written or the status read, because
    // both of those connect and headers can't change afterwards.
    connection.setRequestProperty("Accept", "application/json");
    if (authorization != null) {
      connection.setRequestProperty("Authorization", authorization);
    }
    if (form != null) {
      // A non-null form switches the method to POST; without one the connection keeps its default
      // GET.
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(form.getBytes(StandardCharsets.UTF_8));
      }
    }
    // getResponseCode sends the request if it hasn't been sent yet. For example, 401 raises
    // HttpStatusException, 404 or 500 raise IOException, and 200 or 204 return the connection.
    final int status = connection.getResponseCode();
    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
      throw new HttpStatusException(url.getHost() + " refused the credentials (" + readError(connection) + ")", null, status);
    }
    if (status >= 400) {
      throw new IOException(url + ": " + status + " " + readError(connection));
    }
    return connection;
  }

  @Nullable
  public static Object readJson(@NotNull HttpURLConnection connection) throws IOException {
    try (InputStream input = connection.getInputStream()) {
      // json-simple may yield a map, a list, a string, a number, a boolean, or null for a JSON
      // null, hence the nullable result.
      return new JSONParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8));
    }
    catch (ParseException e) {
      throw new IOException(connection.getURL() + " sent no valid JSON: " + e, e);
    }
  }

  @NotNull
  private static String readError(@NotNull HttpURLConnection connection) throws IOException {
    // getErrorStream is null when the server sent no error body, so the status line's message is
    // used instead.
    final InputStream error = connection.getErrorStream();
    if (error == null) {
      return connection.getResponseMessage();
    }
    // The error body is decoded as UTF-8 whatever charset the server declared, and try closes the
    // stream after reading.
    try (error) {
      return new String(error.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
