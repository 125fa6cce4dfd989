/*
 * Posts a JSON body to a server and hands a 200 answer's bytes to the subclass's parseResponse;
 * the other failures are raised as CertificateException, except that 401 and 403 raise
 * AccessDeniedException. It also copies key store values into a request and compares a machine id
 * and value with the registry's hardware hashes.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * A JSON request to a licence server whose answer is a signed response.
 */
public abstract class ServerRequest {

    /**
     * Read once when the class loads from the licensing.request.timeout setting; it is used in
     * milliseconds for both the connect and the read timeout, and HttpURLConnection treats 0 as no
     * limit.
     */
    private static final int timeout = Config.getInt("licensing.request.timeout", 0, Integer.MAX_VALUE, 10_000);

    @NotNull
    protected abstract Object parseResponse(@NotNull byte[] responseContent) throws ResponseException, CertificateException;

    @NotNull
    protected Object post(@NotNull URL url, @NotNull String json) throws CertificateException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and the stream closed before the response code is asked for,
            // which sends the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // The status is checked before the body is read, so parseResponse only ever sees the
            // body of a 200 answer.
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("Access denied by " + url + " (" + code + ")");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, 401 or 403, such as a redirect or 500, gives a
                // CertificateException with the code and URL.
                throw CertificateException.of("Unexpected response " + code + " from " + url);
            }

            final byte[] content = StreamUtil.readAllBytes(connection.getInputStream());
            return parseResponse(content);
        } catch (IOException e) {
            // Connection, timeout and reading errors all come out wrapped as CertificateException.
            throw CertificateException.wrap(e);
        } catch (ResponseException e) {
            // Failing to parse the answer gives code R01 and does not carry the cause.
            throw CertificateException.withCode("R01");
        }
    }

    @SuppressWarnings("unchecked")
    protected void putAdditionalData(@NotNull KeyStore keyStore, @NotNull JSONObject json) throws IOException {
        // json-simple's JSONObject is a map, so every key store value is added and replaces a
        // value already held under the same key.
        json.putAll(keyStore.getValues());
    }

    /**
     * True only when one hash has both the name equal to machineId and the value equal to
     * machineValue; a null id or value, or no hashes at all, give false.
     */
    static boolean matchesMachine(@Nullable String machineId, @Nullable String machineValue, @NotNull Registry registry) {
        for (HardwareHash hash : registry.getHardwareHashes()) {
            if (hash.name.equals(machineId) && hash.value.equals(machineValue)) {
                return true;
            }
        }
        return false;
    }
}
