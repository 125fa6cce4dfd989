package norterex;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Trusts what the JDK trusts, and a server certificate whose SHA-1 fingerprint is the expected one or one that the
 * {@link ServerClient} holds for the host. There is no prompt: the process context has no member to ask with.
 */
public final class ServerCertTrustManager implements X509TrustManager {
    @Nullable
    private final String expected;
    @NotNull
    private final String host;
    private final boolean systemTrust;
    @NotNull
    private final ServerClient client;
    @NotNull
    private final X509TrustManager jdk;

    /**
     * @param expected    the fingerprint to accept ("0D:17:...")
     * @param systemTrust whether the certificates the JDK trusts are accepted
     */
    public ServerCertTrustManager(@Nullable String expected, @NotNull String host, boolean systemTrust, @NotNull ServerClient client,
                                  @Nullable ProcessContext context) {
        this.expected = expected;
        this.host = host;
        this.systemTrust = systemTrust;
        this.client = client;
        this.jdk = jdkTrustManager();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException refused = null;
        if (systemTrust) {
            try {
                jdk.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                refused = e;
            }
        }
        final String fingerprint = fingerprint(chain[0]);
        if (fingerprint.equalsIgnoreCase(expected) || client.isTrusted(host, fingerprint))
            return;
        throw new CertificateException("The certificate of " + host + " (SHA-1 " + fingerprint + ") is not trusted", refused);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        jdk.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return jdk.getAcceptedIssuers();
    }

    /**
     * @return the SHA-1 fingerprint as keytool shows it: upper-case hex bytes separated by colons
     */
    @NotNull
    @SneakyThrows
    static String fingerprint(@NotNull X509Certificate certificate) {
        final byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }

    @NotNull
    @SneakyThrows
    private static X509TrustManager jdkTrustManager() {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager x509) {
                return x509;
            }
        }
        throw new IllegalStateException("The JDK has no X.509 trust manager");
    }
}
