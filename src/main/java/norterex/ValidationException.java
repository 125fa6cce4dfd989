package norterex;

import org.jetbrains.annotations.NotNull;

public class ValidationException extends Exception {

  public ValidationException(@NotNull String message) {
    super(message);
  }
}
