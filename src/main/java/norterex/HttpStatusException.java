package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A server answered an HTTP request with an error status.
 */
public class HttpStatusException extends IOException {
    private final int status;

    /**
     * @param body what the server sent with the status, if anything
     */
    public HttpStatusException(@Nullable String body, @Nullable Throwable cause, int status) {
        super("HTTP " + status + (body != null && !body.isEmpty() ? ": " + body : ""), cause);
        this.status = status;
    }

    @NotNull
    public static HttpStatusException create(@Nullable String message, @Nullable Throwable cause, int status) {
        return new HttpStatusException(message, cause, status);
    }

    public int getStatusCode() {
        return status;
    }
}
