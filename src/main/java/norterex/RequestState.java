package norterex;

import java.net.HttpURLConnection;

import org.jetbrains.annotations.NotNull;

/**
 * A REST request before it is sent: its connection takes the TLS set-up and the headers.
 */
public final class RequestState {
    /**
     * Set up and given headers before the request is sent.
     */
    @NotNull
    final HttpURLConnection connection;

    RequestState(@NotNull HttpURLConnection connection) {
        this.connection = connection;
    }
}
