/*
 * Builds a modal, resizable dialog whose result is a Pair of subject and body texts. The
 * constructor sets the titles and restores the stored size, 400 by 200 by default, under the key
 * editMessage. createControl lays out two labeled fields and prefills them from the initial pair.
 * It also registers a check whose problem is reported while the subject's getTextOrNull is null.
 * onOk copies both texts into message before delegating to the base onOk, so getMessage is null
 * until then.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the new message of a commit: its subject line and its body.
 */
final class EditMessageDialog extends BaseDialog {

  /**
   * Holds first as the subject and second as the body; createControl casts both to String.
   */
  private final Pair initialMessage;
  private LabeledTextField subject;
  private LabeledTextField body;
  private Pair message;

  EditMessageDialog(@NotNull Pair initialMessage, @NotNull ProcessContext context, @NotNull DialogStore dialogStore) {
    super(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL, "sgHistoryEditMessage", "Edit commit message", "Enter the new message of the commit.", context);
    this.initialMessage = initialMessage;
    setTitle("Edit Message");
    getOkButton().setText("Set Message");
    restoreState("editMessage", 400, 200, dialogStore);
  }

  @NotNull
  @Override
  protected Control createControl(@NotNull Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayout(new GridLayout(2, false));
    subject = new LabeledTextField("Subject", false, panel);
    subject.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    body = new LabeledTextField("Body", true, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL, panel);
    body.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    getEditorRegistry().registerCheckingEditor(subject, editor -> {
      if (subject.getTextOrNull() == null) {
        throw new ValidationException("Please enter the subject of the message.");
      }
    });
    subject.setText((String)initialMessage.first);
    body.setText((String)initialMessage.second);
    return panel;
  }

  @Override
  protected void onOk() {
    // Set only here, so closing the dialog any other way leaves message null.
    message = new Pair(subject.getTextOrNull(), body.getTextOrNull());
    super.onOk();
  }

  @Nullable
  Pair getMessage() {
    return message;
  }
}
