/*
 * Holds a ParsedConfig with a BigInteger fingerprint; both are set once in the constructor and
 * stay fixed.
 */
package norterex;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

class ConfigCacheEntry {
    public final ParsedConfig state;
    public final BigInteger fingerprint;

    public ConfigCacheEntry(@NotNull ParsedConfig state, @NotNull BigInteger fingerprint) {
        this.state = state;
        this.fingerprint = fingerprint;
    }
}
