package norterex;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Moves a wizard on from a page: runs the check of its input (in the background) while the page
 * waits, then hands the result to the model, or shows the check's error on the page.
 */
public final class WizardPageSwitcher {

  private final WizardPage page;
  private final WizardModel model;
  private final Executor executor;
  private Label status;

  public WizardPageSwitcher(boolean synchronous, @NotNull WizardPage page, @NotNull WizardModel model, @NotNull Executor executor) {
    this.page = page;
    this.model = model;
    this.executor = executor;
  }

  /**
   * @return the line that says what is being checked
   */
  @NotNull
  public Control createControl(@NotNull Composite parent) {
    status = new Label(parent, SWT.NONE);
    return status;
  }

  public void switchTo(@NotNull Callable<?> check) {
    page.getOkButton().setEnabled(false);
    status.setText("Checking...");
    status.getParent().layout(true);
    final Runnable task = () -> {
      try {
        final Object result = check.call();
        ThreadChecker.runInUi(() -> model.proceed(page, result), page);
      }
      catch (Exception e) {
        ThreadChecker.runInUi(() -> {
          status.setText("");
          page.getOkButton().setEnabled(true);
          page.setError(Strings.nullToEmpty(e.getMessage()), true);
        }, page);
      }
    };
    executor.execute(task);
  }
}
