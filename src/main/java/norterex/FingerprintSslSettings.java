/*
 * Supplies TLS settings with no client certificate, where every trust manager is built around one
 * fixed fingerprint string plus the stored trust store and callback.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FingerprintSslSettings implements SslSettings {
    final ServerClient trustStore;
    final ProcessContext certCallback;

    FingerprintSslSettings(ServerClient trustStore, ProcessContext certCallback) {
        this.trustStore = trustStore;
        this.certCallback = certCallback;
    }

    @Override
    public TrustManager createTrustManager(@NotNull String host, @NotNull ParseState diag) {
        // A new trust manager is made on each call; the fingerprint argument never varies with the
        // host.
        return new ServerCertTrustManager("0D:17:F9:24:BF:21:14:57:B3:ED:92:85:DD:F0:B1:CA:F0:67:7F:28", host, true, trustStore, certCallback);
    }

    @Nullable
    @Override
    public HostnameVerifier getHostnameVerifier(@NotNull String host) {
        return null;
    }

    @Nullable
    @Override
    public KeyManager getKeyManager(@NotNull String host, @NotNull ParseState diag) {
        // No key manager, so no client certificate is offered.
        return null;
    }

    @Override
    public boolean isTrusted(@NotNull String host, @Nullable String certFingerprint) {
        // Returns false regardless of host or fingerprint.
        return false;
    }
}
