/*
 * Adds an HTTP Basic Authorization header to a connection. It joins login and password with a
 * colon, encodes that in the given charset and then in Base64.
 */
package norterex;

import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * HTTP Basic authentication: a login and password, or a token with an empty password.
 */
final class HttpResource implements Resource {
    @NotNull
    private final String login;
    @Nullable
    private final String password;

    HttpResource(@NotNull String login, @Nullable String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    public void authorize(@NotNull URLConnection connection, @NotNull Charset charset) {
        // A null password counts as empty. For example, login "user" with a null password gives
        // the pair "user:", and that string is what gets encoded.
        final String pair = login + ":" + Strings.nullToEmpty(password);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(charset)));
    }
}
