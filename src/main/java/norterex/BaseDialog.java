/*
 * A base for dialogs built in one shell laid out top to bottom. It holds a DialogHeader with
 * title, message and optional image, then a separator, a content area filled by the subclass's
 * createControl, and OK and Cancel buttons. createContents builds the content and then calls
 * populateFields, so fields exist before they are filled. OK closes the dialog and then runs the
 * callback passed to open. The EditorRegistry, created on first use, enables OK only while no
 * input reports a problem and shows either the problem or the stored message in the header.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseDialog extends AbstractWindow {

  private final DialogHeader header;
  private final Composite contentArea;
  private final Button okButton;
  @Nullable
  private String message;
  /**
   * Set only by open; when the dialog was shown another way, onOk skips it.
   */
  private DialogCallback callback;
  private EditorRegistry editorRegistry;
  /**
   * The inputs of the dialog's page.
   */
  protected final PageContext page = new DialogPage();

  protected BaseDialog(int style, @NotNull String key, @NotNull ProcessContext processContext) {
    this(style, key, null, null, null, processContext);
  }

  protected BaseDialog(int style, @NotNull String key, @Nullable String title, @Nullable String message, @NotNull ProcessContext processContext) {
    this(style, key, title, message, null, processContext);
  }

  protected BaseDialog(int style, @NotNull String key, @Nullable String title, @Nullable String message, @Nullable Image image, @NotNull ProcessContext processContext) {
    super(style, key, processContext);
    this.message = message;
    final Shell shell = getShell();
    shell.setLayout(new GridLayout(1, false));
    header = new DialogHeader(shell, title, message, image);
    header.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    contentArea = new Composite(shell, SWT.NONE);
    contentArea.setLayout(new FillLayout());
    contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    final Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayout(new RowLayout(SWT.HORIZONTAL));
    buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, false));
    okButton = new Button(buttons, SWT.PUSH);
    okButton.setText("OK");
    okButton.addListener(SWT.Selection, event -> onOk());
    final Button cancelButton = new Button(buttons, SWT.PUSH);
    cancelButton.setText("Cancel");
    cancelButton.addListener(SWT.Selection, event -> cancel(SWT.CANCEL));
    setCancelButton(cancelButton);
    // As the shell's default button, OK is the button pressed by Enter.
    shell.setDefaultButton(okButton);
  }

  @NotNull
  protected abstract Control createControl(@NotNull Composite parent);

  protected void populateFields() {
  }

  protected void onOk() {
    // The dialog is closed before the callback runs, so the callback acts on a dialog that is
    // already closed.
    close(SWT.OK);
    if (callback != null) {
      callback.onOk();
    }
  }

  protected void cancel(int buttonId) {
    close(buttonId);
  }

  @Override
  protected final void createContents(@NotNull Shell shell) {
    createControl(contentArea);
    populateFields();
  }

  protected void restoreState(@NotNull String key, int minWidth, int minHeight, @NotNull DialogStore store) {
    getShell().setMinimumSize(minWidth, minHeight);
    setStateKey(key, store);
  }

  @NotNull
  protected EditorRegistry getEditorRegistry() {
    if (editorRegistry == null) {
      // Created lazily and then kept, so every call returns the same registry and all editors
      // report through this one listener.
      editorRegistry = new EditorRegistry(problem -> {
        okButton.setEnabled(problem == null);
        if (problem != null) {
          header.setError(problem, true);
        }
        else {
          // message holds the text last given to the constructor or setMessage, so clearing a
          // problem restores that text rather than leaving the error.
          header.setMessage(message);
        }
      });
    }
    return editorRegistry;
  }

  public void open(@NotNull DialogCallback callback) {
    this.callback = callback;
    show(DialogMode.DEFAULT);
  }

  @NotNull
  public Button getOkButton() {
    return okButton;
  }

  @NotNull
  public DialogHeader getHeader() {
    return header;
  }

  @NotNull
  protected Button addButton(@NotNull ButtonPosition position, @NotNull ButtonIcon icon) {
    // The button becomes a child of the header's control and shows the icon's symbol as its text
    // and its label as its tooltip.
    final Button button = new Button(header.getControl(), SWT.PUSH);
    button.setText(icon.symbol);
    button.setToolTipText(icon.label);
    return button;
  }

  /**
   * The header's message, shown again once no input has a problem.
   */
  public void setMessage(@Nullable String message) {
    this.message = message;
    header.setMessage(message);
    // layout(true, true) lays out the shell and all its descendants again, because a longer or
    // shorter message can change the header's height.
    getShell().layout(true, true);
  }

  public void setError(@NotNull String message, boolean error) {
    header.setError(message, error);
    getShell().layout(true, true);
  }

  private final class DialogPage implements PageContext {

    private final List<Control> controls = new ArrayList<>();

    @NotNull
    @Override
    public PageContext getInput() {
      return this;
    }

    @Override
    public void finish() {
      // The list is read when the Show event fires, not when finish runs, so controls added after
      // finish still count. Focus goes to the first one, in addControl order, that is not disposed
      // and is visible and enabled.
      getShell().addListener(SWT.Show, event -> controls.stream()
        .filter(control -> !control.isDisposed() && control.isVisible() && control.isEnabled())
        .findFirst().ifPresent(Control::setFocus));
    }

    @Override
    public void addControl(@NotNull Control control) {
      controls.add(control);
    }
  }
}
