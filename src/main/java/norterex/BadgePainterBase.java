package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * A badge painted beside a cell's content, centred in the cell's height.
 */
public abstract class BadgePainterBase {
  public abstract void paint(int x, int y, int cellHeight, @NotNull GC gc);

  public abstract int getWidth();

  public abstract int getHeight();
}
