/*
 * Pairs a licence's bytes with its LicenseInfo3 content; getBytes returns the stored array itself,
 * not a copy.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class License {

    @NotNull
    private final byte[] bytes;
    @NotNull
    private final LicenseInfo3 content;

    License(@NotNull byte[] bytes, @NotNull LicenseInfo3 content) {
        this.bytes = bytes;
        this.content = content;
    }

    @NotNull
    public byte[] getBytes() {
        return bytes;
    }

    @NotNull
    public LicenseInfo3 getContent() {
        return content;
    }
}
