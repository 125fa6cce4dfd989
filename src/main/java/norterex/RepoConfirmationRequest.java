/*
 * Puts a yes-or-no question about a repository to the user through a dialog and returns the answer
 * as a boolean. The constructor only stores the two button labels and hands the rest to the base
 * prompt.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user whether to go on with a repository; closing the dialog declines.
 */
public final class RepoConfirmationRequest extends Prompt {

  @NotNull
  private final String acceptLabel;
  @NotNull
  private final String declineLabel;

  public RepoConfirmationRequest(@NotNull Object requester, @Nullable Image image, @NotNull String key, @NotNull String title, @NotNull String heading,
                                 @NotNull String message, @NotNull String acceptLabel, @NotNull String declineLabel, boolean rememberable,
                                 @NotNull ProcessContext context) {
    super(image, key, title, heading, message, rememberable, context);
    this.acceptLabel = acceptLabel;
    this.declineLabel = declineLabel;
  }

  @Override
  boolean open() {
    // A one-element array lets the anonymous listener set a value that open() reads afterwards.
    final boolean[] accepted = new boolean[1];
    new QuestionDialog(image, key, title, heading, message, acceptLabel, declineLabel, false, rememberable, context).open(new ChoiceListener() {
      @Override
      protected void accept() {
        accepted[0] = true;
      }

      @Override
      protected void decline() {
      }
    });
    // The flag stays false unless accept() ran, so declining leaves the answer false.
    return accepted[0];
  }
}
