/*
 * Reports a license certificate that can't be read or verified; the three factories build the
 * message from a short code, a given text or an IOException, and only wrap keeps a cause.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CertificateException extends Exception {

    @NotNull
    public static CertificateException withCode(@NotNull String code) {
        // For example, the code "C02" gives the message "The license certificate could not be
        // verified (C02)."
        return new CertificateException("The license certificate could not be verified (" + code + ").", null);
    }

    @NotNull
    public static CertificateException of(@NotNull String message) {
        return new CertificateException(message, null);
    }

    @NotNull
    public static CertificateException wrap(@NotNull IOException cause) {
        return new CertificateException(cause.getMessage(), cause);
    }

    protected CertificateException(String message, Throwable cause) {
        super(message, cause);
    }
}
