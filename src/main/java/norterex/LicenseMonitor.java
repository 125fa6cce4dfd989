/*
 * Posts the product, version, build, operating system, machine id and, when one is stored, the
 * stored licence as UTF-8 JSON to the server URL for OPERATION. The outcome becomes a single
 * message string. The network call runs on the executor, and the message is delivered through
 * ThreadChecker.runLater, so callers get it later on the UI thread rather than as a return value.
 * A successful answer goes to StoredLicenseSource.store, whose boolean picks the stored or
 * does-not-verify message. Refusals and I/O or certificate failures also reach the callback as
 * text.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Asks the maker's licence server (below {@code licensing.server.url}) for the Investigate window's licence: the stored
 * licence renewed, or without one an evaluation. What it answers is stored only if its signature verifies; a refusal
 * is reported and changes nothing.
 */
public final class LicenseMonitor {

  /**
   * Used both as the product field of the request and as the operation appended to the server's
   * base URL.
   */
  static final String OPERATION = "deepgit";

  private final StoredLicenseSource source;
  private final HttpClientFactory httpClientFactory;
  private final SslSettings connectionSettings;
  private final Executor executor;

  public LicenseMonitor(@NotNull StoredLicenseSource source, @NotNull ErrorReporter errorReporter, @NotNull HttpClientFactory httpClientFactory,
                        @NotNull SslSettings connectionSettings, @NotNull Executor executor, @NotNull WindowHost host) {
    this.source = source;
    this.httpClientFactory = httpClientFactory;
    this.connectionSettings = connectionSettings;
    this.executor = executor;
  }

  /**
   * Asks the server in the background, then hands what happened to the callback in the UI thread.
   */
  public void refresh(@NotNull Consumer<String> callback) {
    executor.execute(() -> {
      final String result = request();
      ThreadChecker.runLater(() -> callback.accept(result));
    });
  }

  @NotNull
  @SuppressWarnings("unchecked")
  private String request() {
    final JSONObject request = new JSONObject();
    final ProductVersion version = ProductVersion.getInstance();
    request.put("Product", OPERATION);
    request.put("MajorVersion", version.getVersion());
    request.put("Build", version.getBuild());
    request.put("OperatingSystem", LicenseParser.getOperatingSystem());
    request.put("MachineId", Registry.getInstance().getMachineId());
    final String license = source.getStoredLicense();
    if (license != null) {
      request.put("License", license);
    }
    try {
      final URL url = LicenseParser.getUrl(OPERATION);
      final HttpURLConnection connection = httpClientFactory.open(url);
      JsonAccess.configure(connection, connectionSettings, url.toString(), new ParseState(), new ParseState());
      connection.setRequestMethod("POST");
      // Output has to be enabled before getOutputStream. The body is written and its stream closed
      // before getResponseCode, which completes the exchange.
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
      }
      final int code = connection.getResponseCode();
      // Any status other than 200, including other 2xx codes, is a refusal, for example "The
      // license server refused (403)."; nothing is stored.
      if (code != HttpURLConnection.HTTP_OK) {
        return "The license server refused (" + code + ").";
      }
      try (InputStream in = connection.getInputStream()) {
        // The whole body is read and handed to the source, which alone decides whether it verifies
        // and is kept.
        return source.store(in.readAllBytes()) ? "The license was stored." : "The license server's answer does not verify.";
      }
    }
    catch (IOException | CertificateException e) {
      return "The license server can't be reached: " + e.getMessage();
    }
  }
}
