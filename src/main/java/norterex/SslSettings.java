package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How an HTTPS connection to a host checks the server's certificate and what it offers as client certificate
 * ({@link JsonAccess#configure}).
 */
public interface SslSettings {
    TrustManager createTrustManager(@NotNull String host, @NotNull ParseState diag);

    /**
     * @return null for the default check of the host name
     */
    @Nullable
    HostnameVerifier getHostnameVerifier(@NotNull String host);

    /**
     * @return null to offer no client certificate
     */
    @Nullable
    KeyManager getKeyManager(@NotNull String host, @NotNull ParseState diag);

    boolean isTrusted(@NotNull String host, @Nullable String certFingerprint);

    /**
     * @return the credentials a request to the URL is sent with; none by default
     */
    @Nullable
    default Resource createResource(@NotNull String url) {
        return null;
    }
}
