package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server refused the request's credentials: not worth a retry with the same settings.
 */
public class ApiException extends RuntimeException {

  public ApiException(@NotNull String message) {
    super(message);
  }

  /**
   * @param hint what the user may do about it, shown after the message
   */
  public ApiException(@Nullable String message, @NotNull String hint, @NotNull Throwable cause) {
    super(message != null ? message + "\n\n" + hint : hint, cause);
  }
}
