/*
 * Holds a byte array and hands the same array back without copying it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class ByteSource {

    @NotNull
    private final byte[] bytes;

    public ByteSource(@NotNull byte[] bytes) {
        this.bytes = bytes;
    }

    @NotNull
    byte[] getBytes() {
        return bytes;
    }
}
