package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * Sizes of controls in their parent's layout.
 */
public final class Tooltips {

  private Tooltips() {
  }

  /**
   * Makes a control of a grid layout at least this large; it takes the width and fills the height.
   */
  public static void setMinimumSize(@NotNull Control control, @NotNull Point size) {
    final GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = size.x;
    data.minimumWidth = size.x;
    data.minimumHeight = size.y;
    control.setLayoutData(data);
  }

  @NotNull
  public static Point getPreferredSize(@NotNull Control control, boolean flushCache) {
    return control.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
  }

  public static void setBounds(int x, int y, int width, int height, @NotNull Control control) {
    control.setBounds(x, y, width, height);
  }
}
