package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A cell of a row of a drawn column (the log's ref labels): where it lies once drawn, and the measuring and drawing its
 * kinds share. The box of a cell leaves a pixel above and two below it in the row.
 */
public abstract class Cell {
  private final CellGrid grid;
  private final int depth;
  private int left;
  private int height;
  private int end;

  protected Cell(@NotNull CellGrid grid, int depth) {
    this.grid = grid;
    this.depth = depth;
  }

  /**
   * Draws the cell from {@code left}, a little further right if it follows another cell ({@code flush}).
   *
   * @return the right end of the cell
   */
  public abstract int drawCell(int left, int top, int cellHeight, boolean flush, @NotNull CellStyle cellData, @NotNull GC gc);

  @NotNull
  public final CellGrid getGrid() {
    return grid;
  }

  /**
   * @return the cell's place in its row, 0 for the first
   */
  public final int getDepth() {
    return depth;
  }

  public final int getLeft() {
    return left;
  }

  public final int getHeight() {
    return height;
  }

  public final int getEnd() {
    return end;
  }

  public final void setBounds(int left, int height) {
    this.left = left;
    this.height = height;
  }

  public final void setEnd(int end) {
    this.end = end;
  }

  /**
   * @return whether the cell draws its style's fragment: the first cell of a row does
   */
  protected final boolean hasFragment() {
    return depth == 0;
  }

  protected static int top(int top) {
    return top + 1;
  }

  protected static int boxHeight(int height) {
    return height - 3;
  }

  protected static int measure(@NotNull String text, @NotNull GC gc) {
    return gc.textExtent(text).x;
  }

  /**
   * @param font the SWT style of the GC's font to measure with ({@code SWT.NORMAL}, {@code SWT.BOLD}, ...)
   */
  protected static int measure(@NotNull String text, @NotNull GC gc, int font) {
    final Font previous = gc.getFont();
    final Font styled = styled(gc, font);
    try {
      return measure(text, gc);
    }
    finally {
      gc.setFont(previous);
      styled.dispose();
    }
  }

  /**
   * Draws the text in the GC's foreground, centred in the box of the row at {@code top}.
   *
   * @return whether the text lies wholly in the GC's clipping
   */
  protected static boolean drawText(@NotNull GC gc, int left, int top, int height, int textHeight, @NotNull String text) {
    final int y = top(top) + (height - textHeight + 1) / 2;
    final int width = measure(text, gc);
    gc.drawText(text, left, y, true);
    final Rectangle clip = gc.getClipping();
    return left >= clip.x && left + width <= clip.x + clip.width;
  }

  protected static boolean drawText(@NotNull GC gc, int left, int top, int height, int textHeight, @NotNull String text, int font) {
    final Font previous = gc.getFont();
    final Font styled = styled(gc, font);
    try {
      return drawText(gc, left, top, height, textHeight, text);
    }
    finally {
      gc.setFont(previous);
      styled.dispose();
    }
  }

  /**
   * @return the width of the style's label in the font the grid's GC has
   */
  protected final int measureLabel(@NotNull String label) {
    return measure(label, grid.gc);
  }

  /**
   * Draws the label's sign for ahead (its first character) if the branch is, and the one for behind (its second) if it
   * is, each in its place.
   */
  protected final void drawCounts(int x, int y, int width, int height, @NotNull String label, @NotNull Color color, boolean ahead, boolean behind,
                                  @NotNull GC gc) {
    final int textY = y + (height - gc.getFontMetrics().getHeight() + 1) / 2;
    int left = x + (width - measure(label, gc)) / 2;
    final Color previous = gc.getForeground();
    gc.setForeground(color);
    for (int i = 0; i < label.length(); i++) {
      final String sign = label.substring(i, i + 1);
      if (i == 0 ? ahead : behind) {
        gc.drawText(sign, left, textY, true);
      }
      left += measure(sign, gc);
    }
    gc.setForeground(previous);
  }

  protected final void drawCounts(int x, int y, int width, int height, @NotNull String label, @NotNull Color color, @Nullable Integer ahead,
                                  @Nullable Integer behind, @NotNull GC gc) {
    drawCounts(x, y, width, height, label, color, ahead != null && ahead > 0, behind != null && behind > 0, gc);
  }

  @NotNull
  private static Font styled(@NotNull GC gc, int style) {
    final FontData[] data = gc.getFont().getFontData();
    for (FontData fontData : data) {
      fontData.setStyle(style);
    }
    final Font font = new Font(gc.getDevice(), data);
    gc.setFont(font);
    return font;
  }
}
