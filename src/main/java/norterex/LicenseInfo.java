/*
 * Wraps evaluation data for callers that need only its activation date; ActivationManager creates
 * it for evaluations.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class LicenseInfo {
    private final LicenseData certificate;

    LicenseInfo(@NotNull LicenseData certificate) {
        this.certificate = certificate;
    }

    public @NotNull Date getDate() {
        return this.certificate.getActivationDate();
    }
}
