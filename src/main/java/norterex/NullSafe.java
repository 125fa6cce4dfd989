/*
 * Gives a fallback in place of a null value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NullSafe {

    @NotNull
    public static <T> T orElse(@Nullable T value, @NotNull T fallback) {
        // Returns the value itself whenever it isn't null, even when it equals the fallback.
        return value != null ? value : fallback;
    }

    private NullSafe() {
    }
}
