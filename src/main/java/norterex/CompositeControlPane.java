/*
 * A ControlPane whose SWT control is built by the owning layout's pane factory. Name, layout,
 * style, listener and settings all go to the base class unchanged.
 */
package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

class CompositeControlPane extends ControlPane {
  final MergeLayout outer;

  CompositeControlPane(MergeLayout outer, String name, Composite parent, PaneLayout layout, PaneStyle style,
                       PaneListener listener, PaneSettings settings) {
    super(name, parent, layout, style, listener, settings);
    this.outer = outer;
  }

  @Override
  protected Control createControl(@NotNull Composite parent) {
    // The parent composite is handed to the factory as is, and whatever control it returns becomes
    // this pane's control.
    return outer.paneFactory.createControl(parent);
  }
}
