package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Sends JSON requests to a hosting server's REST or GraphQL API and reads the JSON answers, with the TLS set-up and
 * credentials of its settings and the accept types it is made with. An error status goes to {@link #handleFailure}.
 */
public abstract class RestClientBase {
    @NotNull
    private final Charset readCharset;
    @NotNull
    private final Charset writeCharset;
    @NotNull
    private final Charset authCharset;
    @NotNull
    private final SslSettings settings;
    @NotNull
    private final ErrorReporter errors;
    @NotNull
    private final EventListener listener;
    @NotNull
    private final String accept;

    protected RestClientBase(@NotNull Charset readCharset, @NotNull Charset writeCharset, @NotNull Charset authCharset, @NotNull SslSettings settings,
                             @NotNull ErrorReporter errors, @NotNull EventListener listener, @NotNull String... acceptTypes) {
        this.readCharset = readCharset;
        this.writeCharset = writeCharset;
        this.authCharset = authCharset;
        this.settings = settings;
        this.errors = errors;
        this.listener = listener;
        this.accept = String.join(", ", acceptTypes);
    }

    /**
     * @return the charset of that name, UTF-8 for none
     */
    @NotNull
    static Charset charsetOf(@Nullable String name) {
        return name != null && !name.isBlank() ? Charset.forName(name.trim()) : StandardCharsets.UTF_8;
    }

    /**
     * Posts the request.
     *
     * @param name what the request is, for the log
     */
    @NotNull
    public <T> T send(@NotNull String url, @NotNull Class<T> type, @NotNull JSONObject request, @NotNull String name) throws IOException {
        return type.cast(exchange("POST", url, request, type));
    }

    /**
     * @param type the type of the JSON answer
     */
    @Nullable
    @SneakyThrows
    public Object fetch(@NotNull String url, @NotNull Class type) {
        return exchange("GET", url, null, type);
    }

    /**
     * Sets up the connection: TLS, the accept types and the credentials.
     */
    @SneakyThrows
    protected void prepare(@NotNull String url, @NotNull RequestState state) {
        JsonAccess.configure(state.connection, settings, url, new ParseState(), new ParseState());
        state.connection.setRequestProperty("Accept", accept);
        final Resource resource = settings.createResource(url);
        if (resource != null) {
            resource.authorize(state.connection, authCharset);
        }
    }

    /**
     * @param e      the failure as it is thrown unless this throws another
     * @param result the JSON object the server sent with the status, if it sent one
     * @return whether the failure is settled, the request answering nothing
     */
    protected boolean handleFailure(@NotNull String url, @NotNull HttpResponse response, @NotNull IOException e, @Nullable JSONObject result) throws IOException {
        if (result != null) {
            handleError(response.getStatusCode(), result, e);
        }
        return false;
    }

    /**
     * Throws the error the server's JSON describes; returns if it describes none.
     */
    protected abstract void handleError(int status, @NotNull JSONObject result, @NotNull IOException e) throws HttpStatusException;

    @Nullable
    private Object exchange(@NotNull String method, @NotNull String url, @Nullable JSONObject body, @NotNull Class type) throws IOException {
        final HttpURLConnection connection = Connections.open(new URL(url), errors, listener);
        prepare(url, new RequestState(connection));
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=" + writeCharset.name());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(writeCharset));
            }
        }
        final int status = connection.getResponseCode();
        if (status >= 400) {
            final String text = read(connection.getErrorStream());
            final Object result = JSONValue.parse(text);
            final HttpStatusException e = HttpStatusException.create(text, null, status);
            if (handleFailure(url, new HttpResponse(status), e, result instanceof JSONObject object ? object : null)) {
                return null;
            }
            throw e;
        }
        final String text = read(connection.getInputStream());
        final Object answer = JSONValue.parse(text);
        if (!type.isInstance(answer)) {
            throw new IOException(url + " sent no " + type.getSimpleName() + ": " + text);
        }
        return answer;
    }

    @NotNull
    private String read(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (in) {
            return new String(in.readAllBytes(), readCharset);
        }
    }
}
