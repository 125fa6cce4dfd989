/*
 * Holds two fixed BigInteger values, a modulus and an exponent, as public final fields.
 */
package norterex;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public final class VerificationKey {

    @NotNull
    public final BigInteger first;
    @NotNull
    public final BigInteger second;

    public VerificationKey(@NotNull BigInteger modulus, @NotNull BigInteger exponent) {
        // The modulus is stored as first and the exponent as second.
        this.first = modulus;
        this.second = exponent;
    }
}
