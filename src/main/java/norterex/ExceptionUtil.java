/*
 * Follows getCause links to the deepest throwable, stopping when a cause is null or refers to
 * itself.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class ExceptionUtil {

  private ExceptionUtil() {
  }

  @NotNull
  public static Throwable getRootCause(@NotNull Throwable throwable) {
    Throwable cause = throwable;
    while (cause.getCause() != null && cause.getCause() != cause) {
      cause = cause.getCause();
    }
    return cause;
  }
}
