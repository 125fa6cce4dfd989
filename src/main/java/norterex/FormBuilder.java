package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out a form from top to bottom, in the order the controls are added: rows of full width, then a panel that takes
 * the rest.
 */
public final class FormBuilder {

  private final Composite area;
  private final List<Control> rows = new ArrayList<>();
  private Control last;

  private FormBuilder(@NotNull Composite area) {
    this.area = area;
    final GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    area.setLayout(layout);
  }

  @NotNull
  public static FormBuilder of(@NotNull Composite area) {
    return new FormBuilder(area);
  }

  @NotNull
  public FormBuilder add(@NotNull Control control) {
    if (last != null) {
      control.moveBelow(last);
    }
    else {
      control.moveAbove(null);
    }
    last = control;
    rows.add(control);
    return this;
  }

  /**
   * A row of empty space.
   */
  public void addSpacer() {
    final Label spacer = new Label(area, SWT.NONE);
    add(spacer);
    layout();
    ((GridData) spacer.getLayoutData()).heightHint = 4;
  }

  /**
   * Gives the rows added so far their place.
   */
  public void layout() {
    for (Control row : rows) {
      row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
    rows.clear();
  }

  public void setPanel(@NotNull Composite panel) {
    if (last != null) {
      panel.moveBelow(last);
    }
    layout();
    final GridData data = panel.getLayoutData() instanceof GridData given ? given : new GridData();
    data.horizontalAlignment = SWT.FILL;
    data.verticalAlignment = SWT.FILL;
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    panel.setLayoutData(data);
  }
}
