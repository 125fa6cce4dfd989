/*
 * A composite whose StackLayout displays one child at a time.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows one of its children at a time.
 */
public final class ControlSwitcher extends Composite {

  private final StackLayout layout = new StackLayout();

  public ControlSwitcher(@NotNull Composite parent) {
    super(parent, SWT.NONE);
    setLayout(layout);
  }

  public void show(@Nullable Control control) {
    // topControl picks the visible child, and null hides all children; layout must follow, because
    // StackLayout applies the change only when it lays out.
    layout.topControl = control;
    layout();
  }
}
