/*
 * A wizard step whose control is built lazily: getControl calls createControl on first use and
 * again once the control is disposed, while getPanel returns the last built control, or null
 * before any.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WizardStep {

  private Control control;

  public abstract String getDescription();

  @NotNull
  public abstract Control createControl(@NotNull Composite parent);

  protected abstract void onApply(@NotNull Runnable onFinished);

  @Nullable
  public Control getPanel() {
    return control;
  }

  @NotNull
  final Control getControl(@NotNull Composite parent) {
    if (control == null || control.isDisposed()) {
      control = createControl(parent);
    }
    return control;
  }
}
