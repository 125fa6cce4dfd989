/*
 * Shows the URL in a dialog titled with the action's text (empty when it has none), with an extra
 * button that hands the URL to the platform's associated program and closes the dialog.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a web page's address, with a button that opens it in the browser.
 */
final class OpenUrlAction extends AbstractAction {

  private final String url;
  private final String buttonText;
  private final ProcessContext owner;

  OpenUrlAction(@NotNull String text, @NotNull String url, @NotNull String buttonText, @NotNull ProcessContext owner) {
    super(text);
    this.url = url;
    this.buttonText = buttonText;
    this.owner = owner;
  }

  @Override
  protected void perform() {
    final Shell shell = Dialogs.createShell(Strings.nullToEmpty(getText()), owner);
    Dialogs.createMessage(shell, null, url, null);
    final Button open = new Button(Dialogs.createButtonBar(shell), SWT.PUSH);
    open.setText(buttonText);
    open.addListener(SWT.Selection, event -> {
      // The dialog is disposed only after launch returns, so one press both opens the page and
      // ends the dialog.
      Program.launch(url);
      shell.dispose();
    });
    Dialogs.runWithOk(shell, "openUrl", false);
  }
}
