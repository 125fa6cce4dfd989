/*
 * Asks a two-choice question through QuestionDialog and runs a given action or background task
 * only when the user accepts; declining does nothing.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfirmationDialog extends QuestionDialog {

  public ConfirmationDialog(@Nullable Image image, @NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details,
                            @NotNull String acceptLabel, @NotNull String declineLabel, boolean rememberable, @NotNull ProcessContext context) {
    // The fixed false argument is the same for every confirmation, while rememberable is passed
    // through unchanged.
    super(image, key, title, message, details, acceptLabel, declineLabel, false, rememberable, context);
  }

  public ConfirmationDialog(@NotNull String key, @NotNull String title, @NotNull String message,
                            @NotNull String acceptLabel, @NotNull String declineLabel, boolean rememberable, @NotNull ProcessContext context) {
    // Same as the first constructor, with no image and no details.
    super(null, key, title, message, null, acceptLabel, declineLabel, false, rememberable, context);
  }

  /**
   * @param options how the message shows
   * @param buttons which button Enter presses
   */
  public void setOptions(@NotNull DialogOptions options, @NotNull DialogButtons buttons) {
  }

  /**
   * Opens the dialog; the action runs when the user accepts.
   */
  public void addAction(@NotNull AbstractAction action) {
    // open is handed a listener that receives the user's choice. accept runs the action. decline
    // is empty, so declining has no effect.
    open(new ChoiceListener() {
      @Override
      protected void accept() {
        action.run();
      }

      @Override
      protected void decline() {
      }
    });
  }

  public void show(@NotNull BackgroundTask task) {
    // Works like addAction, but accepting calls task.perform instead of running an action.
    open(new ChoiceListener() {
      @Override
      protected void accept() {
        task.perform();
      }

      @Override
      protected void decline() {
      }
    });
  }
}
