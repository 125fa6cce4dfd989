package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class Metrics {

  private static final int OUTER_MARGIN_CHARS = 1;

  /**
   * @return the average width of a character in the control's font, in pixels.
   */
  public static int getCharWidth(@NotNull Control control) {
    final GC gc = new GC(control);
    try {
      return (int) Math.ceil(gc.getFontMetrics().getAverageCharacterWidth());
    } finally {
      gc.dispose();
    }
  }

  public static int getOuterMargin(@NotNull Composite parent) {
    return OUTER_MARGIN_CHARS * getCharWidth(parent);
  }

  /**
   * @return whether the control or one of its children has the focus.
   */
  public static boolean isFocused(@NotNull Control control) {
    for (Control focus = control.getDisplay().getFocusControl(); focus != null; focus = focus.getParent()) {
      if (focus == control) {
        return true;
      }
    }
    return false;
  }

  private Metrics() {
  }
}
