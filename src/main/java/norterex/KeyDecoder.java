/*
 * Turns a key string into a BigInteger by reading it as a base-64 number over the DIGITS alphabet,
 * most significant character first, with dashes skipped. For example "1-0" gives 1 × 64 + 0 = 64.
 * Any other character outside the alphabet throws IllegalArgumentException.
 */
package norterex;

import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public final class KeyDecoder {

    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz<>";
    private static final BigInteger BASE = BigInteger.valueOf(DIGITS.length());

    @NotNull
    public static BigInteger decode(@NotNull String text) {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '-') {
                continue;
            }
            final int digit = DIGITS.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid key character '" + c + "'");
            }
            // Shifts the value one digit left and adds the new digit. BigInteger is used so that
            // long keys cannot overflow.
            value = value.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        return value;
    }

    private KeyDecoder() {
    }
}
