package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UiFrameworkTest {

  @Test
  void dialogReturnsInputOnOkAndNothingOnCancel() {
    final Display display = ThreadChecker.getDisplay();
    try {
      final CredentialsDialog accepted = new CredentialsDialog();
      display.asyncExec(() -> {
        accepted.account.setText("jane");
        accepted.password.setText("secret");
        accepted.getOkButton().notifyListeners(SWT.Selection, new Event());
      });
      assertEquals(SWT.OK, accepted.show(DialogMode.MODAL));
      assertEquals("jane:secret", accepted.result);
      assertTrue(accepted.isDisposed());

      final CredentialsDialog canceled = new CredentialsDialog();
      display.asyncExec(() -> {
        canceled.account.setText("joe");
        canceled.getShell().close();
      });
      assertEquals(SWT.CANCEL, canceled.show(DialogMode.MODAL));
      assertNull(canceled.result);
    }
    finally {
      display.dispose();
    }
  }

  @Test
  void settingsSurviveRestartOfTheStore(@TempDir Path dataDir) throws Exception {
    final Path file = dataDir.resolve("settings.properties");
    final SettingsStore store = new SettingsStore(file);
    store.setBoolean("std.output.showForFailedCommand", false);
    new Preferences(store, "hosting.azure").putString("userId", "jane");
    Preferences.writeSet("accounts", java.util.Set.of("a"), new Preferences(store, "hosting.azure"));

    final SettingsStore restarted = new SettingsStore(file);
    assertFalse(restarted.getBoolean("std.output.showForFailedCommand", true));
    assertNull(restarted.getBooleanOrNull("std.integrate.progress"));
    final Preferences azure = new Preferences(restarted, "hosting.azure");
    assertEquals("jane", azure.getString("userId", null));
    assertEquals(java.util.Set.of("a"), Preferences.readSet("accounts", java.util.Set.of(), azure));
    assertNull(new Preferences(restarted, "hosting.github").getString("userId", null));
  }

  private static final class CredentialsDialog extends BaseDialog {

    LabeledTextField account;
    PasswordField password;
    String result;

    CredentialsDialog() {
      super(SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, "test", "Log in", "Enter your credentials.", new ProcessContext() {
      });
    }

    @NotNull
    @Override
    protected Control createControl(@NotNull Composite parent) {
      final Composite panel = CompositeUtils.createComposite(parent);
      account = new LabeledTextField("Account", false, panel);
      password = new PasswordField("Password", panel);
      final LayoutBuilder builder = LayoutBuilder.create(panel);
      builder.addLabeled(account, builder.row(), 0);
      builder.addLabeled(password, builder.newRow(), 0);
      return panel;
    }

    @Override
    protected void onOk() {
      result = account.getTextOrNull() + ":" + password.getText();
      super.onOk();
    }
  }
}
