/*
 * Loads a PKCS#12 file into a key store and returns the first X.509 key manager that the
 * platform's default key manager factory builds from it, for HTTPS connections to offer as their
 * client certificate. Checked errors from reading or unlocking the file pass on undeclared.
 */
package norterex;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the client certificates that HTTPS connections offer.
 */
public final class ClientCertificates {
    private ClientCertificates() {
    }

    /**
     * @return the key manager offering the keys of the PKCS#12 file
     */
    @NotNull
    @SneakyThrows
    public static X509KeyManager load(@NotNull Path file, @Nullable String password) {
        // A null password becomes an empty one, and the same characters unlock both the store and
        // the keys in it.
        final char[] chars = password != null ? password.toCharArray() : new char[0];
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, chars);
        }
        final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, chars);
        for (KeyManager manager : factory.getKeyManagers()) {
            if (manager instanceof X509KeyManager x509) {
                return x509;
            }
        }
        // Reached only when none of the factory's key managers is an X.509 one.
        throw new IllegalStateException("No X.509 key manager for " + file);
    }
}
