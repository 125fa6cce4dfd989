/*
 * Read-only view of a license: when it was activated, and its raw bytes.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface LicenseData {

    @NotNull
    Date getActivationDate();

    @NotNull
    byte[] getRawData();
}
