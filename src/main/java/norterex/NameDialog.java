package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for a name: of the tag to create, of the Git-Flow feature to start. The button is enabled once a name is typed.
 */
final class NameDialog {
  @Nullable private String name;

  private NameDialog() {
  }

  /**
   * @return the name typed, trimmed; null if the dialog was canceled
   */
  @Nullable
  static String ask(@NotNull String title, @NotNull String label, @NotNull String button, @NotNull ProcessContext context) {
    final NameDialog dialog = new NameDialog();
    final Shell shell = Dialogs.createShell(title, context);
    new Label(shell, SWT.NONE).setText(label);
    final Text field = new Text(shell, SWT.BORDER);
    field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    final Button ok = new Button(Dialogs.createButtonBar(shell), SWT.PUSH);
    ok.setText(button);
    ok.setEnabled(false);
    field.addModifyListener(event -> ok.setEnabled(!field.getText().isBlank()));
    ok.addListener(SWT.Selection, event -> {
      dialog.name = field.getText().strip();
      shell.dispose();
    });
    final Button cancel = new Button(ok.getParent(), SWT.PUSH);
    cancel.setText("Cancel");
    cancel.addListener(SWT.Selection, event -> shell.dispose());
    shell.setDefaultButton(ok);
    Dialogs.run(shell);
    return dialog.name;
  }
}
