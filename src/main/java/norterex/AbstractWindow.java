/*
 * Wraps an SWT shell created on the UI thread, parented to the active shell when there is one.
 * show builds the contents through the subclass, packs and opens the shell. In modal mode it spins
 * the event loop until disposal, then returns the code close stored. The close box is routed to
 * the cancel button or to close with SWT.CANCEL.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractWindow {

  private static final int MODAL = SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL | SWT.SHEET;

  private final ProcessContext processContext;
  private final Shell shell;
  private Button cancelButton;
  private int returnCode = SWT.NONE;

  protected AbstractWindow(int style, @NotNull String key, @NotNull ProcessContext processContext) {
    ThreadChecker.checkUiThread();
    this.processContext = processContext;
    final Display display = ThreadChecker.getDisplay();
    final Shell parent = display.getActiveShell();
    // Any modal bit forces application modality and drops SHEET, e.g. SHEET | RESIZE becomes
    // RESIZE | APPLICATION_MODAL; other styles pass unchanged.
    final int shellStyle = (style & MODAL) != 0 ? (style & ~SWT.SHEET) | SWT.APPLICATION_MODAL : style;
    shell = parent != null ? new Shell(parent, shellStyle) : new Shell(display, shellStyle);
    shell.setData("windowKey", key);
    shell.addListener(SWT.Close, event -> {
      // Vetoes the native close so disposal only happens through close.
      event.doit = false;
      if (cancelButton != null && !cancelButton.isDisposed()) {
        // A click on cancel is simulated so its listeners decide what closing means.
        cancelButton.notifyListeners(SWT.Selection, new Event());
      }
      else {
        close(SWT.CANCEL);
      }
    });
  }

  protected abstract void createContents(@NotNull Shell shell);

  protected void onOpen() {
  }

  protected void onClose() {
  }

  public int show(@NotNull DialogMode mode) {
    createContents(shell);
    shell.pack();
    onOpen();
    final Display display = shell.getDisplay();
    shell.open();
    if (mode == DialogMode.MODAL) {
      while (!shell.isDisposed()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
    }
    // In modeless mode this returns at once, normally with SWT.NONE.
    return returnCode;
  }

  public void close(int returnCode) {
    // Ignores calls after disposal, so the first close's code is kept.
    if (shell.isDisposed()) {
      return;
    }
    this.returnCode = returnCode;
    // onClose runs while the widgets still exist.
    onClose();
    shell.dispose();
  }

  public boolean isDisposed() {
    return shell.isDisposed();
  }

  public void setTitle(@NotNull String title) {
    shell.setText(title);
  }

  public void setDecoration(@NotNull ThemeComponent component, @NotNull DecorationMode mode) {
    shell.setData("decoration." + component.getCode(), mode);
  }

  public void setStateKey(@NotNull String key, @NotNull DialogStore store) {
    // Stored bounds are applied on Show, after pack, so they override the packed size.
    shell.addListener(SWT.Show, event -> {
      final Rectangle bounds = store.getBounds(key);
      if (bounds != null) {
        shell.setBounds(bounds);
      }
    });
    shell.addListener(SWT.Dispose, event -> store.setBounds(key, shell.getBounds()));
  }

  public void setCancelButton(@Nullable Button cancelButton) {
    this.cancelButton = cancelButton;
  }

  @NotNull
  public Shell getShell() {
    return shell;
  }

  @NotNull
  public ProcessContext getProcessContext() {
    return processContext;
  }
}
