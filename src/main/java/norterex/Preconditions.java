/*
 * Static guards that throw when a condition fails: check raises AssertionError, checkState
 * IllegalStateException, checkArgument IllegalArgumentException and checkNotNull
 * NullPointerException.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Preconditions {

  private Preconditions() {
  }

  public static void check(boolean condition) {
    if (!condition) {
      throw new AssertionError("check failed");
    }
  }

  /**
   * The supplier is called only on failure, so building the message costs nothing when the check
   * passes.
   */
  public static void check(boolean condition, @NotNull Supplier<String> message) {
    if (!condition) {
      throw new AssertionError(message.get());
    }
  }

  public static void checkState(boolean condition) {
    if (!condition) {
      throw new IllegalStateException();
    }
  }

  public static void checkState(boolean condition, @NotNull String message) {
    if (!condition) {
      throw new IllegalStateException(message);
    }
  }

  public static void checkArgument(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException();
    }
  }

  public static void checkArgument(boolean condition, @NotNull String message) {
    if (!condition) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Returns the value itself so the check can wrap an expression inline, as in value =
   * checkNotNull(x).
   */
  @NotNull
  public static <T> T checkNotNull(@Nullable T value) {
    if (value == null) {
      throw new NullPointerException();
    }
    return value;
  }

  @NotNull
  public static <T> T checkNotNull(@Nullable T value, @NotNull Supplier<String> message) {
    if (value == null) {
      throw new NullPointerException(message.get());
    }
    return value;
  }
}
