package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfirmationDialog extends QuestionDialog {

  public ConfirmationDialog(@Nullable Image image, @NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details,
                            @NotNull String acceptLabel, @NotNull String declineLabel, boolean rememberable, @NotNull ProcessContext context) {
    super(image, key, title, message, details, acceptLabel, declineLabel, false, rememberable, context);
  }

  public ConfirmationDialog(@NotNull String key, @NotNull String title, @NotNull String message,
                            @NotNull String acceptLabel, @NotNull String declineLabel, boolean rememberable, @NotNull ProcessContext context) {
    super(null, key, title, message, null, acceptLabel, declineLabel, false, rememberable, context);
  }

  public void show(@NotNull BackgroundTask task) {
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
