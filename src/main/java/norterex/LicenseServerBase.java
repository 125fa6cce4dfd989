/*
 * Requests whose answers are licences. Subclasses supply parseLicense; this class rethrows its
 * IOException as a CertificateException and narrows post's result to License.
 */
package norterex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

/**
 * A request to the on-premise licence server, answered with a signed licence.
 */
public abstract class LicenseServerBase extends ServerRequest {

    @NotNull
    protected abstract License parseLicense(@NotNull byte[] bytes) throws IOException, ResponseException, CertificateException;

    @NotNull
    @Override
    protected License parseResponse(@NotNull byte[] responseContent) throws ResponseException, CertificateException {
        try {
            return parseLicense(responseContent);
        } catch (IOException e) {
            throw CertificateException.wrap(e);
        }
    }

    @NotNull
    @Override
    protected License post(@NotNull URL url, @NotNull String json) throws CertificateException {
        return (License) super.post(url, json);
    }

    @NotNull
    protected static URL buildUrl(@NotNull String baseUrl, @NotNull String operation) throws CertificateException {
        try {
            // withTrailing makes a base with or without its final slash give the same address,
            // base/operation. A malformed result is reported as an invalid server URL.
            return URI.create(Strings.withTrailing(baseUrl, '/') + operation).toURL();
        } catch (IllegalArgumentException | MalformedURLException e) {
            throw CertificateException.of("Invalid license server URL '" + baseUrl + "'.");
        }
    }
}
