/*
 * Asks a question in an SWT shell and reports the answer to a ChoiceListener, optionally with a
 * Cancel button, an extra checkbox and a Don't ask again box. Answers marked to be remembered are
 * kept per key in a static map, so a later open with the same key skips the shell and reports that
 * answer at once.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuestionDialog {

  /**
   * Shared by all dialogs and held only in memory; open checks for the UI thread before reading
   * it.
   */
  private static final Map<String, Boolean> REMEMBERED = new HashMap<>();

  @Nullable
  private final Image image;
  private final String key;
  private final String title;
  private final String message;
  @Nullable
  private final String details;
  private final String acceptLabel;
  private final String declineLabel;
  private final boolean cancelable;
  private final boolean rememberable;
  private final ProcessContext context;
  private String checkBoxText;
  private boolean checkBoxSelected;

  public QuestionDialog(@NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details,
                        @NotNull String acceptLabel, @NotNull String declineLabel, boolean cancelable, boolean rememberable,
                        @NotNull ProcessContext context) {
    this(null, key, title, message, details, acceptLabel, declineLabel, cancelable, rememberable, context);
  }

  QuestionDialog(@Nullable Image image, @NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details,
                 @NotNull String acceptLabel, @NotNull String declineLabel, boolean cancelable, boolean rememberable,
                 @NotNull ProcessContext context) {
    this.image = image;
    this.key = key;
    this.title = title;
    this.message = message;
    this.details = details;
    this.acceptLabel = acceptLabel;
    this.declineLabel = declineLabel;
    this.cancelable = cancelable;
    this.rememberable = rememberable;
    this.context = context;
  }

  public void addCheckbox(@NotNull String text, boolean selected) {
    checkBoxText = text;
    checkBoxSelected = selected;
  }

  /**
   * Reflects the user's choice only after a shown dialog has closed; if open answered from memory,
   * it still holds the value given to addCheckbox.
   */
  public boolean isCheckboxSelected() {
    return checkBoxSelected;
  }

  public void open(@NotNull ChoiceListener listener) {
    ThreadChecker.checkUiThread();
    final Boolean remembered = REMEMBERED.get(key);
    if (remembered != null) {
      notify(listener, remembered);
      return;
    }
    final Shell shell = Dialogs.createShell(title, context);
    Dialogs.createMessage(shell, image != null ? image : shell.getDisplay().getSystemImage(SWT.ICON_QUESTION), message, details);
    final Button checkBox = checkBoxText != null ? Dialogs.createCheckBox(shell, checkBoxText) : null;
    if (checkBox != null) {
      checkBox.setSelection(checkBoxSelected);
    }
    final Button remember = rememberable ? Dialogs.createCheckBox(shell, "Don't ask again") : null;
    // A one-element array so that the button lambdas can set the answer; null stands for Cancel or
    // a window closed without pressing a button.
    final Boolean[] choice = new Boolean[1];
    final Composite buttons = Dialogs.createButtonBar(shell);
    final Button accept = createButton(buttons, acceptLabel, () -> choice[0] = true);
    createButton(buttons, declineLabel, () -> choice[0] = false);
    if (cancelable) {
      createButton(buttons, "Cancel", () -> choice[0] = null);
    }
    shell.setDefaultButton(accept);
    // Runs however the shell goes away, so the checkbox state is saved even when the window is
    // closed instead of answered.
    shell.addListener(SWT.Dispose, event -> {
      if (checkBox != null) {
        checkBoxSelected = checkBox.getSelection();
      }
      // Cancel is never remembered, because choice is null then.
      if (remember != null && remember.getSelection() && choice[0] != null) {
        REMEMBERED.put(key, choice[0]);
      }
    });
    Dialogs.run(shell);
    // A null choice means Cancel or a closed window, and in that case the listener is not told
    // anything.
    if (choice[0] != null) {
      notify(listener, choice[0]);
    }
  }

  @NotNull
  private static Button createButton(@NotNull Composite parent, @NotNull String text, @NotNull Runnable onSelected) {
    final Button button = new Button(parent, SWT.PUSH);
    button.setText(text);
    button.addListener(SWT.Selection, event -> {
      onSelected.run();
      // Disposing the shell after the choice is recorded triggers the dispose listener above and
      // closes the dialog.
      button.getShell().dispose();
    });
    return button;
  }

  private static void notify(@NotNull ChoiceListener listener, boolean accepted) {
    if (accepted) {
      listener.accept();
    }
    else {
      listener.decline();
    }
  }
}
