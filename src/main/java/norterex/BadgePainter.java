package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * A round badge, a third of the cell high, filled or as a ring, in the display's colour of list text.
 */
public final class BadgePainter extends BadgePainterBase {
  private final boolean filled;
  private final int size;
  @NotNull private final Color color;

  public BadgePainter(boolean filled, int cellHeight, @NotNull Display display) {
    this.filled = filled;
    this.size = Math.max(4, cellHeight / 3);
    this.color = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
  }

  @Override
  public void paint(int x, int y, int cellHeight, @NotNull GC gc) {
    final int top = y + (cellHeight - size) / 2;
    if (filled) {
      gc.setBackground(color);
      gc.fillOval(x, top, size, size);
    }
    else {
      gc.setForeground(color);
      gc.drawOval(x, top, size - 1, size - 1);
    }
  }

  @Override
  public int getWidth() {
    return size;
  }

  @Override
  public int getHeight() {
    return size;
  }
}
