/*
 * Holds one possibly null value; map applies the function only to a non-null value and passes null
 * through.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Optional2<T> {

    @Nullable
    private final T value;

    private Optional2(@Nullable T value) {
        this.value = value;
    }

    @NotNull
    public static <T> Optional2<T> of(@Nullable T value) {
        return new Optional2<>(value);
    }

    @Nullable
    public static <T, R> R map(@Nullable T value, @NotNull Function<? super T, ? extends R> function) {
        // Both a null input and a function that returns null give null, so a chain of maps stops
        // at the first null.
        return value != null ? function.apply(value) : null;
    }

    @NotNull
    public <R> Optional2<R> map(@NotNull Function<? super T, ? extends R> function) {
        return new Optional2<>(map(value, function));
    }

    @Nullable
    public T orNull() {
        return value;
    }
}
