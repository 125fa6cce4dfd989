package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Checks of what the code relies on; a failed check is a bug.
 */
final class Assert {
  private Assert() {
  }

  static void check(boolean condition) {
    if (!condition) {
      throw new IllegalStateException("Assertion failed");
    }
  }

  static <T> T notNull(@Nullable T value) {
    if (value == null) {
      throw new IllegalStateException("Unexpected null");
    }
    return value;
  }
}
