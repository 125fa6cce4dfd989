/*
 * Supplies an optional text of licence information, null when there is none.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface LicenseProvider {

    @Nullable
    String getInfo();
}
