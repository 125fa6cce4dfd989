/*
 * Performs one Azure DevOps REST call per method: get, post, put, patch and delete all go through
 * send. send opens the connection with the given HTTP and proxy settings, sets the method and
 * headers, writes an optional JSON body and reads the reply. A status of 400 or more becomes an
 * HttpStatusException carrying the error body, after onRefused has run for 401. With an expected
 * class the reply is parsed as JSON and checked against it; without one the body is read and null
 * returned.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Sends Azure DevOps REST requests with a token: Bearer for an OAuth token, Basic for one the user entered. An
 * error status is an {@link HttpStatusException}; on 401 the refusal callback runs first.
 */
public final class AzureRequester {
    @NotNull
    private final AzureToken token;
    @NotNull
    private final SslSettings sslSettings;
    @NotNull
    private final ErrorReporter httpOptions;
    @NotNull
    private final EventListener proxySettings;
    @NotNull
    private final Runnable onRefused;

    public AzureRequester(@NotNull AzureToken token, @NotNull SslSettings sslSettings, @NotNull ErrorReporter httpOptions,
                          @NotNull EventListener proxySettings, @NotNull Runnable onRefused) {
        this.token = token;
        this.sslSettings = sslSettings;
        this.httpOptions = httpOptions;
        this.proxySettings = proxySettings;
        this.onRefused = onRefused;
    }

    /**
     * @param cls the type of the JSON answer, or null to read none
     */
    @Nullable
    public Object get(@NotNull String url, @Nullable Class cls) {
        return send("GET", url, cls, null);
    }

    @Nullable
    public Object post(@NotNull String url, @NotNull Class cls, @NotNull JSONObject body) {
        return send("POST", url, cls, body);
    }

    @Nullable
    public Object put(@NotNull String url, @NotNull Class cls, @NotNull JSONObject body) {
        return send("PUT", url, cls, body);
    }

    /**
     * Sent as a POST with {@code X-HTTP-Method-Override: PATCH}, as Azure DevOps takes it: HttpURLConnection sends no PATCH.
     */
    @Nullable
    public Object patch(@NotNull String url, @NotNull Class cls, @NotNull JSONObject body) {
        return send("PATCH", url, cls, body);
    }

    public void delete(@NotNull String url) {
        send("DELETE", url, null, null);
    }

    @SneakyThrows
    private Object send(@NotNull String method, @NotNull String url, @Nullable Class cls, @Nullable JSONObject body) {
        final HttpURLConnection conn = Connections.open(new URL(url), httpOptions, proxySettings);
        JsonAccess.configure(conn, sslSettings, url, new ParseState(), new ParseState());
        conn.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) {
            conn.setRequestProperty("X-HTTP-Method-Override", method);
        }
        conn.setRequestProperty("Accept", "application/json");
        // A manual token goes as Basic with an empty user name: the token "abc" becomes the Base64
        // of ":abc". An OAuth token follows "Bearer " unchanged.
        conn.setRequestProperty("Authorization", token.isManual()
                ? "Basic " + Base64.getEncoder().encodeToString((":" + token.getValue()).getBytes(StandardCharsets.UTF_8))
                : "Bearer " + token.getValue());
        // setDoOutput has to be set before getOutputStream, which otherwise throws; a request
        // without a body writes nothing.
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }
        final int status = conn.getResponseCode();
        if (status >= 400) {
            // onRefused runs before the exception is thrown, so it runs even though the caller
            // only sees the HttpStatusException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
                onRefused.run();
            final InputStream es = conn.getErrorStream();
            // The error stream can be null when the server sent no body; the exception then
            // carries no text.
            throw new HttpStatusException(es != null ? new String(StreamUtil.readAllBytes(es), StandardCharsets.UTF_8) : null, null, status);
        }
        final String answer;
        try (InputStream is = conn.getInputStream()) {
            answer = new String(StreamUtil.readAllBytes(is), StandardCharsets.UTF_8);
        }
        // The reply is read completely before null is returned, so a delete or a get with no class
        // still consumes the answer.
        if (cls == null)
            return null;
        final Object json;
        try {
            json = new JSONParser().parse(new StringReader(answer));
        } catch (ParseException e) {
            // A parse failure is rethrown as an IOException naming the URL; @SneakyThrows lets
            // this and the other checked exceptions leave send without a throws clause.
            throw new IOException(url + " sent no valid JSON: " + e, e);
        }
        // A JSON null answer fails this check as well, because isInstance is false for null.
        if (!cls.isInstance(json))
            throw new IOException(url + " sent a " + (json != null ? json.getClass().getSimpleName() : "null") + " where a " + cls.getSimpleName() + " was expected");
        return json;
    }
}
