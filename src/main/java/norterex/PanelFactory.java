package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Makes the composite a panel fills in an area of the window.
 */
final class PanelFactory {
  @NotNull
  Composite create(@NotNull Composite area) {
    final Composite panel = new Composite(area, SWT.NONE);
    panel.setLayout(new FillLayout());
    return panel;
  }
}
