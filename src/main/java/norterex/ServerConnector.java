/*
 * Sends the adapted parameters as a URL-encoded form to the notifications operation on the
 * executor, turns each object of a JSON array answer into an AppNotification and passes it to the
 * listener through ThreadChecker.runLater.
 */
package norterex;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Asks the maker's server (below {@code licensing.server.url}) for its notices and hands them to the listener; a
 * refusal is logged and changes nothing.
 */
public final class ServerConnector {

  /**
   * The operation name that LicenseParser.getUrl turns into the request URL.
   */
  static final String OPERATION = "notifications";

  private static final Logger LOG = LoggerFactory.getLogger("norterex.connector");

  private final AppNotificationListener listener;
  private final ConnectorAdapter adapter;

  ServerConnector(@NotNull AppNotificationListener listener, @NotNull ConnectorAdapter adapter) {
    this.listener = listener;
    this.adapter = adapter;
  }

  public void execute(@NotNull Executor executor, @NotNull ApiClient client, @NotNull Map parameters) {
    @SuppressWarnings("unchecked")
    final Map<String, String> values = adapter.getParameters((Map<String, String>) parameters);
    // Keys and values are each URL-encoded in UTF-8 and joined as key=value pairs with '&', so {a:
    // "x y"} becomes "a=x+y".
    final String form = values.entrySet().stream()
      .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
      .collect(Collectors.joining("&"));
    // Only the parameter adaptation and encoding run on the caller's thread; the request and
    // reading the answer run on the executor.
    executor.execute(() -> {
      try {
        // An answer that is not a JSON array is ignored without a log line.
        if (ApiClient.readJson(client.send(LicenseParser.getUrl(OPERATION), null, form)) instanceof JSONArray notices) {
          for (Object notice : notices) {
            final JSONObject object = (JSONObject) notice;
            // Each notice is handed over with its own runLater call; a missing id or text becomes
            // the string "null" through String.valueOf.
            ThreadChecker.runLater(() -> listener.notificationAdded(new AppNotification(String.valueOf(object.get("id")), String.valueOf(object.get("text")))));
          }
        }
      }
      catch (IOException | ApiException | CertificateException e) {
        // Failures are logged at info level with the message only, and no notification is passed
        // on.
        LOG.info("No notices from the server: " + e.getMessage());
      }
    });
  }
}
