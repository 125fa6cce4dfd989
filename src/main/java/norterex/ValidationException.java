/*
 * Checked exception carrying a message and, optionally, the SWT control it concerns and a details
 * text; the message-only constructor leaves both null.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidationException extends Exception {

  /**
   * Package-private, so code in this package can read it directly; there is no getter.
   */
  @Nullable
  final Control control;
  @Nullable
  private final String details;

  public ValidationException(@NotNull String message) {
    this(null, null, message, null);
  }

  public ValidationException(@Nullable Control control, @Nullable String key, @NotNull String message, @Nullable String details) {
    super(message);
    this.control = control;
    this.details = details;
  }

  @Nullable
  public String getDetails() {
    return details;
  }
}
