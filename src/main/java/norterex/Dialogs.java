/*
 * Shows modal info, warning and error message boxes in the UI thread and can hide keys the user
 * chose not to see again. show builds an application-modal shell with the system icon, the message
 * and optional details. runWithOk then adds an optional check box and an OK button and runs the
 * event loop until the shell is disposed. The suppressed keys live in a static set shared by every
 * call.
 */
package norterex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Dialogs {

  /**
   * Keys whose dialogs are no longer shown, added when OK is pressed with the check box selected;
   * a plain HashSet, used here only from the UI thread.
   */
  static final Set<String> SUPPRESSED = new HashSet<>();

  private Dialogs() {
  }

  public static void showInfo(@NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details, boolean suppressible, @NotNull ProcessContext context, @NotNull ThemeComponent... components) {
    show(SWT.ICON_INFORMATION, key, title, message, details, suppressible, context, components);
  }

  public static void showWarning(@NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details, boolean suppressible, @NotNull ProcessContext context, @NotNull ThemeComponent... components) {
    show(SWT.ICON_WARNING, key, title, message, details, suppressible, context, components);
  }

  public static void showError(@NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details, boolean suppressible, @NotNull ProcessContext context, @NotNull ThemeComponent... components) {
    show(SWT.ICON_ERROR, key, title, message, details, suppressible, context, components);
  }

  private static void show(int icon, @NotNull String key, @NotNull String title, @NotNull String message, @Nullable String details, boolean suppressible, @NotNull ProcessContext context, @NotNull ThemeComponent[] components) {
    // Creating the shell and running the nested event loop below both need the UI thread.
    ThreadChecker.checkUiThread();
    // A suppressed key returns at once, before any widget is built.
    if (SUPPRESSED.contains(key)) {
      return;
    }
    final Shell shell = createShell(title, context);
    // The "Further information:" prefix is added only when dialogFutherInformation is among the
    // components; null details stay null, so no details label is made.
    final String detailText = details != null && Arrays.asList(components).contains(ThemeComponent.dialogFutherInformation)
                              ? "Further information:\n" + details : details;
    createMessage(shell, shell.getDisplay().getSystemImage(icon), message, detailText);
    runWithOk(shell, key, suppressible);
  }

  /**
   * Adds the OK button, and the check box to not show the dialog again if suppressible, and shows the dialog until it is closed.
   */
  static void runWithOk(@NotNull Shell shell, @NotNull String key, boolean suppressible) {
    // Created before the button bar, so in the shell's one-column grid the check box appears above
    // the buttons.
    final Button suppress = suppressible ? createCheckBox(shell, "Don't show again") : null;
    final Button ok = new Button(createButtonBar(shell), SWT.PUSH);
    ok.setText("OK");
    ok.addListener(SWT.Selection, event -> {
      // The key is suppressed only when the dialog is closed with OK; closing the shell another
      // way leaves it shown next time.
      if (suppress != null && suppress.getSelection()) {
        SUPPRESSED.add(key);
      }
      shell.dispose();
    });
    // Makes Enter press OK.
    shell.setDefaultButton(ok);
    run(shell);
  }

  @NotNull
  static Shell createShell(@NotNull String title, @NotNull ProcessContext context) {
    final Display display = ThreadChecker.getDisplay();
    // A BaseWindow context supplies the parent shell; otherwise the active shell is used, and with
    // none the dialog gets a top-level shell of its own.
    final Shell parent = context instanceof BaseWindow window ? window.getShell() : display.getActiveShell();
    final int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
    final Shell shell = parent != null ? new Shell(parent, style) : new Shell(display, style);
    shell.setText(title);
    shell.setLayout(new GridLayout(1, false));
    return shell;
  }

  static void createMessage(@NotNull Shell shell, @Nullable Image image, @NotNull String message, @Nullable String details) {
    final Composite area = new Composite(shell, SWT.NONE);
    area.setLayout(new GridLayout(2, false));
    area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    final Label imageLabel = new Label(area, SWT.NONE);
    imageLabel.setImage(image);
    // The icon spans two rows when details follow, so both the message and the details sit to its
    // right.
    imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, details != null ? 2 : 1));
    createText(area, message);
    if (details != null) {
      createText(area, details);
    }
  }

  @NotNull
  static Button createCheckBox(@NotNull Shell shell, @NotNull String text) {
    final Button checkBox = new Button(shell, SWT.CHECK);
    checkBox.setText(text);
    return checkBox;
  }

  @NotNull
  static Composite createButtonBar(@NotNull Shell shell) {
    final Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayout(new RowLayout(SWT.HORIZONTAL));
    buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
    return buttons;
  }

  static void run(@NotNull Shell shell) {
    // Packing before opening sizes the shell to its contents, with the labels wrapped at their
    // width hint.
    shell.pack();
    final Display display = shell.getDisplay();
    shell.open();
    // A nested event loop, so the call returns only once the dialog is disposed, for example by
    // OK.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  private static void createText(@NotNull Composite parent, @NotNull String text) {
    final Label label = new Label(parent, SWT.WRAP);
    label.setText(text);
    final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    // Fixing the width hint at 400 makes long texts wrap and grow in height instead of widening
    // the dialog.
    data.widthHint = 400;
    label.setLayoutData(data);
  }
}
