/*
 * A base for top-level windows. The constructor creates a resizable shell on the UI thread and
 * routes its disposal to onClose. initialize, which subclasses call, fills the shell with the
 * content from createContents and an optional status control beneath it. open runs onOpen before
 * showing the shell, and setStatusText writes only to a status control that is a Label and not yet
 * disposed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseWindow implements ProcessContext {

  private final Shell shell;
  @Nullable
  private Control status;

  protected BaseWindow(@NotNull WindowHost host, @NotNull String key) {
    // Checked first because SWT widgets may only be created on the display's thread.
    ThreadChecker.checkUiThread();
    shell = new Shell(ThreadChecker.getDisplay(), SWT.SHELL_TRIM);
    shell.setData("windowKey", key);
    shell.addListener(SWT.Dispose, event -> onClose());
  }

  @NotNull
  protected abstract Control createContents(@NotNull Composite parent);

  protected void configureShell(@NotNull Shell shell) {
  }

  @Nullable
  protected Control createStatusControl(@NotNull Shell shell) {
    return null;
  }

  protected void onOpen() {
  }

  protected void onClose() {
  }

  /**
   * Zero margins let the content reach the shell's edges. The status control sits below the
   * content because it is created after it in the one-column grid.
   */
  protected final void initialize() {
    final GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    shell.setLayout(layout);
    createContents(shell).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    configureShell(shell);
    status = createStatusControl(shell);
    if (status != null) {
      status.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
    }
  }

  public void open() {
    onOpen();
    shell.open();
  }

  public void setTitle(@NotNull String title) {
    shell.setText(title);
  }

  /**
   * Shows the text in the status line, if the window has a label there.
   */
  public void setStatusText(@NotNull String text) {
    if (status instanceof Label label && !label.isDisposed()) {
      label.setText(text);
    }
  }

  @NotNull
  public ProcessContext getProcessContext() {
    return this;
  }

  @NotNull
  Shell getShell() {
    return shell;
  }
}
