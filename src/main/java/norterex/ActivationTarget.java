/*
 * Receives a License through setLicense; null is allowed.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ActivationTarget {

    void setLicense(@Nullable License license);
}
