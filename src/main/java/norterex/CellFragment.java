package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * A small drawing inside a row, in the GC's foreground: a gap's separator, a mark in a label.
 */
public interface CellFragment {
  void draw(int x, int y, int height, @NotNull GC gc);

  int width();
}
