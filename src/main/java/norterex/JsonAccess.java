package norterex;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Typed reads of a parsed JSON answer; an answer of another shape is an IOException. And the TLS set-up of the
 * connection the answer comes through.
 */
public final class JsonAccess {

  private JsonAccess() {
  }

  /**
   * @return the value, null if the key is missing or null
   */
  @Nullable
  @SneakyThrows
  public static <T> T getOptional(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
    final Object value = object.get(key);
    if (value != null && !type.isInstance(value)) {
      throw new IOException("Unexpected value of '" + key + "': " + value);
    }
    return type.cast(value);
  }

  @NotNull
  @SneakyThrows
  public static <T> T getRequired(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
    final T value = getOptional(object, key, type);
    if (value == null) {
      throw new IOException("Missing '" + key + "' in the answer");
    }
    return value;
  }

  /**
   * An HTTPS connection checks the server's certificate and offers a client certificate as the settings say for the
   * URL's host; another connection is left as it is.
   *
   * @param trustState handed to the trust manager
   * @param keyState   handed to the key manager
   */
  public static void configure(@NotNull URLConnection connection, @NotNull SslSettings settings, @NotNull String url,
                               @NotNull ParseState trustState, @NotNull ParseState keyState) throws IOException {
    if (!(connection instanceof HttpsURLConnection https)) {
      return;
    }
    final String host = URI.create(url).getHost();
    final KeyManager keyManager = settings.getKeyManager(host, keyState);
    try {
      final SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyManager != null ? new KeyManager[]{keyManager} : null, new TrustManager[]{settings.createTrustManager(host, trustState)}, null);
      https.setSSLSocketFactory(context.getSocketFactory());
    }
    catch (GeneralSecurityException e) {
      throw new IOException("No TLS for " + host + ": " + e.getMessage(), e);
    }
    final HostnameVerifier verifier = settings.getHostnameVerifier(host);
    if (verifier != null) {
      https.setHostnameVerifier(verifier);
    }
  }
}
