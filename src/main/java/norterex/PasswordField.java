/*
 * A labelled single-line text field with a border that masks what is typed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class PasswordField extends LabeledTextField {

  public PasswordField(@NotNull String label, @NotNull Composite parent) {
    super(label, false, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD, parent);
  }

  /**
   * Stretches the control across its grid cell; this replaces any layout data set before.
   */
  public void fillHorizontal() {
    getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  }
}
