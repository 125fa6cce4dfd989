/*
 * Holds a message with an icon and shows it in a dialog with OK on the UI thread, unless its key
 * is in the suppressed set. The create method picks the system warning icon. A later call to
 * addOptions can switch the body to a wider layout, a label with links, or selectable text. The
 * open method builds the shell, the heading, the body and the OK handling through Dialogs, passing
 * the key and the rememberable flag.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A message the user confirms with OK.
 */
public class Prompt {

  @Nullable
  final Image image;
  @NotNull
  final String key;
  @NotNull
  final String title;
  @NotNull
  final String heading;
  @NotNull
  final String message;
  final boolean rememberable;
  @NotNull
  final ProcessContext context;
  /**
   * While null, the body is a plain label 400 pixels wide.
   */
  @Nullable
  private DialogOptions options;
  @Nullable
  private DialogAction linkAction;

  @NotNull
  public static Prompt create(@NotNull String key, @NotNull String title, @NotNull String heading, @NotNull String message, boolean rememberable,
                              @NotNull ProcessContext context) {
    return new Prompt(ThreadChecker.getDisplay().getSystemImage(SWT.ICON_WARNING), key, title, heading, message, rememberable, context);
  }

  Prompt(@Nullable Image image, @NotNull String key, @NotNull String title, @NotNull String heading, @NotNull String message, boolean rememberable,
         @NotNull ProcessContext context) {
    this.image = image;
    this.key = key;
    this.title = title;
    this.heading = heading;
    this.message = message;
    this.rememberable = rememberable;
    this.context = context;
  }

  /**
   * Has effect only when called before open, because createMessage reads these fields while the
   * shell is built.
   */
  public void addOptions(@NotNull DialogOptions options, @NotNull DialogAction linkAction) {
    this.options = options;
    this.linkAction = linkAction;
  }

  /**
   * Shows the prompt in the UI thread until it is closed.
   *
   * @return whether it was accepted
   */
  boolean open() {
    ThreadChecker.checkUiThread();
    // A suppressed key skips the dialog entirely and counts as accepted.
    if (Dialogs.SUPPRESSED.contains(key)) {
      return true;
    }
    final Shell shell = Dialogs.createShell(title, context);
    Dialogs.createMessage(shell, image, heading, null);
    createMessage(shell);
    Dialogs.runWithOk(shell, key, rememberable);
    return true;
  }

  private void createMessage(@NotNull Shell shell) {
    // For example, options null or not wide gives 400; wide gives 600.
    final int width = options != null && options.wide ? 600 : 400;
    final Font font = ThreadChecker.getTheme().getDefaultFont();
    // Links take precedence: with both links and selectable set and an action present, a link
    // label is made. Links without an action fall through to the selectable or plain branch.
    if (options != null && options.links && linkAction != null) {
      LabelFactory.createLabel(message, font, width, shell, linkAction);
    }
    else if (options != null && options.selectable) {
      // Unlike a label, a read-only wrapping Text lets the user select and copy the message;
      // widthHint fixes the width the text wraps at.
      final Text text = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
      text.setText(message);
      text.setFont(font);
      final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
      data.widthHint = width;
      text.setLayoutData(data);
    }
    else {
      LabelFactory.createLabel(message, font, width, shell);
    }
  }
}
