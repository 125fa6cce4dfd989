/*
 * Routes AbstractTableColumn's renderRepository to paint, which subclasses implement;
 * renderRepository is final, so every cell of the column is drawn by paint.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A column that paints its items itself.
 */
public abstract class CustomColumn extends AbstractTableColumn<Object> {

  protected CustomColumn(@NotNull String title) {
    super(title);
  }

  public abstract void paint(@NotNull Object item, @NotNull TableCell cell);

  @Override
  protected final void renderRepository(@NotNull Object item, @NotNull TableCell cell) {
    paint(item, cell);
  }
}
