package norterex;

import org.jetbrains.annotations.NotNull;

public interface ErrorReporter {

  /**
   * Shows what the user entered wrong, and puts the focus on the input it concerns.
   */
  static void report(@NotNull ValidationException ex, @NotNull ProcessContext context) {
    Dialogs.showError("validationFailed", "Error", Strings.nullToEmpty(ex.getMessage()), ex.getDetails(), false, context);
    if (ex.control != null && !ex.control.isDisposed()) {
      ex.control.setFocus();
    }
  }
}
