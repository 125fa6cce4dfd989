/*
 * Extends LicenseData with getValidUntil, which returns a non-null Date.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface ActivationResponse extends LicenseData {

    @NotNull
    Date getValidUntil();
}
