package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The server refused the request's credentials: not worth a retry with the same settings.
 */
public class ApiException extends RuntimeException {

  public ApiException(@NotNull String message) {
    super(message);
  }
}
