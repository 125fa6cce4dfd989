package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * Paints the content of a table cell at a place, and tells its size.
 */
public interface CellPainter {
  void paint(int x, int y, int cellHeight, @NotNull GC gc);

  int getWidth();

  int getHeight();
}
