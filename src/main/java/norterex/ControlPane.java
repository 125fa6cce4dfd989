/*
 * Builds a container composite with a one-column grid and no margins, with an optional header
 * label on top. The real control is created lazily inside the container on the first getControl
 * call. A title change updates the header and, when the pane belongs to a group, calls that
 * group's update. The size queries report the container's and the header's current sizes.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A pane of the {@link MergeLayout}: a control made by {@link #createControl} on first use, below a title if its
 * style has one.
 */
abstract class ControlPane {

  final PaneListener listener;
  final PaneSettings settings;
  private final Composite container;
  @Nullable
  private final Label header;
  @Nullable
  private Control control;
  /**
   * Set by the ControlGroupBase constructor; it stays null while the pane belongs to no group.
   */
  @Nullable
  ControlGroupBase group;

  ControlPane(@NotNull String name, @NotNull Composite parent, @NotNull PaneLayout layout, @NotNull PaneStyle style,
              @NotNull PaneListener listener, @NotNull PaneSettings settings) {
    this.listener = listener;
    this.settings = settings;
    container = new Composite(parent, SWT.NONE);
    container.setLayoutData(layout);
    final GridLayout grid = new GridLayout(1, false);
    grid.marginWidth = 0;
    grid.marginHeight = 0;
    // Zero margins and spacing make the header and the control fill the container edge to edge
    // with no gap between them.
    grid.verticalSpacing = 0;
    container.setLayout(grid);
    Accessibility.setAccessibleName(name, container);
    // Only PaneStyle.HEADER gets a label; every other style leaves header null, and
    // getHeaderHeight then returns 0.
    header = style == PaneStyle.HEADER ? new Label(container, SWT.NONE) : null;
    if (header != null) {
      header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }
  }

  protected abstract Control createControl(@NotNull Composite parent);

  @NotNull
  Control getControl() {
    if (control == null) {
      control = createControl(container);
      // Layout data set by createControl is kept; only a control without any gets a filling
      // GridData.
      if (control.getLayoutData() == null) {
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // a FILL pane takes the size it is given; measuring a long text on each relayout would be slow
        data.widthHint = container.getLayoutData() == PaneLayout.FIXED ? SWT.DEFAULT : 0;
        // A height hint of 0 keeps the control's preferred height from enlarging the pane; the
        // FILL alignment then gives it the space available.
        data.heightHint = 0;
        control.setLayoutData(data);
      }
    }
    return control;
  }

  void setTitle(@NotNull String title) {
    // Comparing first skips the group update when the title has not changed, so repeated identical
    // titles cause no extra update.
    if (header != null && !title.equals(header.getText())) {
      header.setText(title);
      if (group != null) {
        group.update();
      }
    }
  }

  boolean isDisposed() {
    return container.isDisposed();
  }

  boolean hasHeader() {
    return header != null;
  }

  int getHeaderHeight() {
    return header != null ? header.getSize().y : 0;
  }

  @NotNull
  Point getPaneSize() {
    return container.getSize();
  }
}
