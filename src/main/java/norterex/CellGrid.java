package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

/**
 * The row a column's cells are drawn into, with the GC their labels are measured with.
 */
public final class CellGrid {
  @NotNull final GC gc;

  public CellGrid(@NotNull GC gc) {
    this.gc = gc;
  }
}
