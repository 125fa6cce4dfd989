/*
 * Supplies TLS settings that present a client certificate: each trust manager is built fresh from
 * the stored host, trust store and callback, while one key manager is shared.
 */
package norterex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ClientCertSslSettings implements SslSettings {
    final String host;
    final ServerClient trustStore;
    final ProcessContext certCallback;
    final X509KeyManager keyManager;

    ClientCertSslSettings(String host, ServerClient trustStore, ProcessContext certCallback, X509KeyManager keyManager) {
        this.host = host;
        this.trustStore = trustStore;
        this.certCallback = certCallback;
        this.keyManager = keyManager;
    }

    @Override
    public TrustManager createTrustManager(@NotNull String host, @NotNull ParseState diag) {
        // The stored host comes first and the connecting host second, so trust checks see both.
        return new ServerCertTrustManager(this.host, host, true, trustStore, certCallback);
    }

    @Nullable
    @Override
    public HostnameVerifier getHostnameVerifier(@NotNull String host) {
        // Returns null for every host, whatever the argument.
        return null;
    }

    @Nullable
    @Override
    public KeyManager getKeyManager(@NotNull String host, @NotNull ParseState diag) {
        // The same client certificate is offered for every host
        return keyManager;
    }

    @Override
    public boolean isTrusted(@NotNull String host, String certFingerprint) {
        // Always answers false, whatever host or fingerprint is passed.
        return false;
    }
}
