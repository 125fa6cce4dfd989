/*
 * Assertion helpers that throw InternalError when a condition is false; checkTrue passes an empty
 * message and checkNotNull a fixed one.
 */
package norterex;

public final class Preconditions2 {
  public static void checkNotNull(Object object) {
    checkTrueWithMessage(object != null, "Object must not be null!");
  }

  public static void checkTrue(boolean condition) {
    checkTrueWithMessage(condition, "");
  }

  private static void checkTrueWithMessage(boolean condition, String message) {
    if (!condition) {
      fail(message);
    }
  }

  private static void fail(String message) {
    throw new InternalError(message);
  }
}
