/*
 * Lets the user set a commit author and email, prefilling the fields from an optional name/email
 * pair and handing back what was entered. The constructor restores saved window state,
 * createControl builds the fields and fills them, and onOk copies the fields into the result
 * before closing, so getAuthor has a value only after the user confirmed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class EditAuthorDialog extends BaseDialog {

  private final AuthorFields authorFields = new AuthorFields();
  private final Pair         initialAuthor;
  private       Pair         authorResult;

  public EditAuthorDialog(@Nullable final Pair initialAuthor, @NotNull final ProcessContext context, final DialogStore dialogStore) {
    super(SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE, "sgHistoryEditAuthor",
          "Edit commit author",
          "Enter the new commit author and its email address.",
          null,
          context);

    this.initialAuthor = initialAuthor;

    setTitle("Edit Author");
    getOkButton().setText("Set Author");

    restoreState("editAuthor", 300, 100, dialogStore);
  }

  @NotNull
  @Override
  protected Control createControl(@NotNull final Composite parent) {
    final Control vbControl = this.authorFields.createControl(getEditorRegistry(), parent);

    // init information
    if (this.initialAuthor != null) {
      // Both halves of the pair are cast to String, so a pair holding any other type fails here
      // with a ClassCastException.
      this.authorFields.setAuthor((String)this.initialAuthor.first, (String)this.initialAuthor.second);
    }

    return vbControl;
  }

  @Override
  protected void onOk() {
    // The result is taken before super.onOk closes the dialog, because the fields are not read
    // again after that.
    this.authorResult = this.authorFields.getAuthor();
    super.onOk();
  }

  @NotNull
  public Pair getAuthor() {
    return this.authorResult;
  }
}
