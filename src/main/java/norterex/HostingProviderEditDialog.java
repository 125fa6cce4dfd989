/*
 * Edits one hosting-provider account: a name field sits above an editor built by the provider, and
 * both are laid out in one panel. populateFields loads the account into both, and onOk writes the
 * edits back into the same account object before a background connectivity check decides whether
 * the dialog closes. The account passed in is changed in place, so callers see the edits through
 * getAccount or their own reference, even when the check later fails.
 */
package norterex;

import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HostingProviderEditDialog extends BaseDialog {

  @NotNull private final HostingProvider hostingProvider;
  @NotNull private final RemoteSettings  account;
  private final List                     accounts;
  private final Executor                 executor;
  private final String                   selectedName;
  private       LabeledTextField         nameField;
  private       RepositoryActions        editor;

  public HostingProviderEditDialog(@NotNull final HostingProvider hostingProvider, @NotNull final RemoteSettings account,
                                   @NotNull final List accounts, @Nullable final String selectedName,
                                   @NotNull final Executor executor, @NotNull final ProcessContext progress) {
    super(SWT.SHEET | SWT.DIALOG_TRIM, "sgHostingProviderEdit",
          "Configure " + hostingProvider.getLabel(true) + " account",
          "Please specify your credentials to connect to " + hostingProvider.getLabel(true) + ".",
          progress);

    this.hostingProvider = hostingProvider;
    this.account = account;
    this.selectedName = selectedName;
    this.executor = executor;
    this.accounts = accounts;

    addButton(ButtonPosition.windowTitle, ButtonIcon.remove);
    setTitle(hostingProvider.getLabel(true));
  }

  @NotNull
  @Override
  protected Control createControl(@NotNull final Composite parent) {
    final Composite panel = CompositeUtils.createComposite(parent);

    this.nameField = new LabeledTextField("Name", false, panel);

    final PageHost slot = new PageHost();
    this.editor = hostingProvider.createEditor(false, true, accounts, executor, getProcessContext());
    final Control hostingControl = this.editor.createControl(slot, panel);

    final EditorRegistry editorRegistry = getEditorRegistry();
    // The checker ignores every control but the name field and throws a new ValidationException
    // that carries only the original message.
    editorRegistry.registerCheckingEditor(nameField, c -> {
      if (c != nameField) {
        return;
      }
      try {
        HostingProviderEditor.validateName(nameField, account, accounts);
      } catch (final ValidationException ex) {
        throw new ValidationException(ex.getMessage());
      }
    });
    this.editor.setSelection(editorRegistry);
    this.editor.setInput(this.page);

    final LayoutBuilder builder = LayoutBuilder.create(panel);
    builder.setParent(0, slot);
    builder.newRow();
    builder.nextIndex();
    {
      builder.addLabeled(nameField, builder.row(), 0);
      builder.newRow();
    }
    builder.add(hostingControl, builder.row(), 0, 1, 3);
    return panel;
  }

  @Override
  protected void populateFields() {
    super.populateFields();
    this.nameField.setText(this.account.getName());
    this.editor.refreshRepository(this.account);
    if (this.selectedName != null) {
      setError(this.selectedName, true);
    }
  }

  @Override
  protected void onOk() {
    final ProcessContext context = getProcessContext();
    try {
      // Editor values go into the account first so validateParameters sees them; the typed name is
      // stored only after that check passes.
      this.editor.prepareRepository(this.account);
      HostingProviderEditor.validateParameters(this.accounts, this.hostingProvider, this.account);
      this.account.setName(this.nameField.getText());
      this.editor.removeRepository(this.account);
    }
    catch (final ValidationException ex) {
      ErrorReporter.report(ex, context);
      return;
    }

    // The callback closes the dialog only when validateAndReport accepts the stored repository and
    // error; otherwise the dialog remains open.
    final StoreRepositoryTask task = new StoreRepositoryTask(this.hostingProvider, this.account, (repository, error) -> {
      if (!HostingProviderEditor.validateAndReport(this.accounts, error, repository, context)) {
        return;
      }

      super.onOk();
    }, new ProgressReporter(context));
    // The connectivity check runs on the supplied executor rather than inline, so onOk returns
    // before the dialog can close.
    ProgressRunner.run(task, this.executor, "Checking connectivity", false, true, context);
  }

  /**
   * Returns the same instance given to the constructor, including any changes onOk made even if
   * the later check failed.
   */
  public RemoteSettings getAccount() {
    return this.account;
  }
}
