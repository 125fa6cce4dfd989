/*
 * Lays out the children of one SWT Composite on an explicit grid. Each control is added at a given
 * row and column with optional spans. The builder's own Layout subclass then sizes columns and
 * rows from the controls' preferred sizes, adding margins, spacing, gap rows and indents.
 * Alignment and group indent are copied into each cell when it is added; margins, spacing and
 * growth settings are read each time layout runs. Room beyond the natural size goes to growing
 * columns and rows. A PageHost can widen one column to a shared width.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

public final class LayoutBuilder {

  private static final int MARGIN = 5;
  private static final int SPACING = 5;
  private static final int SMALL_SPACING = 2;
  private static final int LARGE_SPACING = 10;
  private static final int INDENT = 20;

  private final Composite parent;
  /**
   * Holds at most one cell per control, because addCell drops any earlier cell for the same
   * control.
   */
  private final List<Cell> cells = new ArrayList<>();
  private final Set<Integer> growingColumns = new HashSet<>();
  /**
   * These columns start at LARGE_SPACING width even if no control is in them.
   */
  private final Set<Integer> spacingColumns = new HashSet<>();
  private final Set<Integer> growingRows = new HashSet<>();
  /**
   * Maps a row index to extra space added above that row.
   */
  private final Map<Integer, Integer> gaps = new HashMap<>();
  private final CellLayout layout = new CellLayout();
  private int margin;
  private int leftIndent;
  private int horizontalSpacing;
  private int verticalSpacing;
  private int defaultHorizontalAlignment;
  private int defaultVerticalAlignment;
  private boolean growLastColumn;
  private boolean growLastRow;
  /**
   * The grid has at least this many columns, even if no cell reaches the last ones.
   */
  private int definedColumns;
  /**
   * Holds the highest row any cell starts in, or the row newRow last advanced to.
   */
  private int row;
  private int index;
  private int groupIndent;
  private PageHost host;
  private int hostColumn;

  private LayoutBuilder(@NotNull Composite parent) {
    this.parent = parent;
    defaults();
    // The layout is installed at once, so the composite is laid out by this builder from creation
    // on.
    parent.setLayout(layout);
  }

  @NotNull
  public static LayoutBuilder create(@NotNull Composite parent) {
    return new LayoutBuilder(parent);
  }

  /**
   * Resets margin, spacing, left indent, default alignment and growth flags; cells, columns, gaps
   * and group indent are kept.
   */
  public void defaults() {
    margin = MARGIN;
    leftIndent = 0;
    horizontalSpacing = SPACING;
    verticalSpacing = SPACING;
    defaultHorizontalAlignment = SWT.BEGINNING;
    defaultVerticalAlignment = SWT.CENTER;
    growLastColumn = false;
    growLastRow = false;
  }

  public void margins() {
    margin = MARGIN;
  }

  public void withoutMargins() {
    margin = 0;
  }

  public void spacing() {
    horizontalSpacing = SPACING;
    verticalSpacing = SPACING;
  }

  public void setCompact() {
    verticalSpacing = SMALL_SPACING;
  }

  public void setTight() {
    horizontalSpacing = SMALL_SPACING;
  }

  public void setWide() {
    horizontalSpacing = LARGE_SPACING;
  }

  public void setIndent() {
    leftIndent = INDENT;
  }

  public void fill() {
    fillWidth();
    fillHeight();
  }

  public void fillWidth() {
    defaultHorizontalAlignment = SWT.FILL;
  }

  public void fillHeight() {
    defaultVerticalAlignment = SWT.FILL;
  }

  public void grabWidth() {
    growLastColumn = true;
  }

  public void grabHeight() {
    growLastRow = true;
  }

  public void addColumn() {
    definedColumns++;
  }

  public void addSpacing() {
    // The new column's index is the column count before the call, e.g. 2 after two addColumn
    // calls.
    spacingColumns.add(definedColumns++);
  }

  public void addGrowingColumn() {
    growingColumns.add(definedColumns++);
  }

  public void addGrowingRow() {
    // Marks the row returned by newRow, so it only becomes a fresh row if the current row already
    // holds a cell.
    growingRows.add(newRow());
  }

  public void addGap() {
    gaps.put(newRow(), LARGE_SPACING);
  }

  public void beginGroup() {
    groupIndent += INDENT;
  }

  public void endGroup() {
    groupIndent = Math.max(0, groupIndent - INDENT);
  }

  public int row() {
    return row;
  }

  /**
   * Advances by one only if some cell reaches the current row or beyond. For example, with a cell
   * at row 0 and row 0, the row becomes 1; a second call with nothing at row 1 stays at 1, so no
   * empty rows pile up.
   */
  public int newRow() {
    for (Cell cell : cells) {
      if (cell.row + cell.rowSpan > row) {
        row++;
        break;
      }
    }
    return row;
  }

  /**
   * Uses a pre-increment, so the first call returns 1.
   */
  public int nextIndex() {
    return ++index;
  }

  public void add(@NotNull Control control, int row, int column) {
    add(control, row, column, 1, 1);
  }

  public void add(@NotNull Control control, int row, int column, int rowSpan, int columnSpan) {
    // The default alignments and group indent are copied now, so later changes affect only cells
    // added afterwards.
    addCell(new Cell(control, row, column, rowSpan, columnSpan, defaultHorizontalAlignment, defaultVerticalAlignment, groupIndent));
  }

  public void add(@NotNull Control control, int row, int column, @NotNull Alignment horizontal, @NotNull Alignment vertical) {
    add(control, row, column, 1, 1, horizontal, vertical);
  }

  public void add(@NotNull Control control, int row, int column, int rowSpan, int columnSpan, @NotNull Alignment horizontal, @NotNull Alignment vertical) {
    addCell(new Cell(control, row, column, rowSpan, columnSpan, horizontal.swtValue, vertical.swtValue, groupIndent));
  }

  public void add(@NotNull String text, int row, int column, int rowSpan, int columnSpan) {
    final Label label = new Label(parent, SWT.WRAP);
    label.setText(text);
    add(label, row, column, rowSpan, columnSpan);
  }

  public void add(@NotNull LayoutBuilder block, int row, int column) {
    add(block, row, column, 1, 1);
  }

  public void add(@NotNull LayoutBuilder block, int row, int column, int rowSpan, int columnSpan) {
    for (Cell cell : block.cells) {
      // Block cells are moved by the given row and column, keep their own indent plus this
      // builder's group indent, and take none of the block's margins, spacing or growth settings.
      addCell(new Cell(cell.control, row + cell.row, column + cell.column, cell.rowSpan, cell.columnSpan, cell.horizontal, cell.vertical, cell.indent + groupIndent));
    }
    // If the block was created on the same composite, its constructor replaced this layout;
    // setting it again restores this builder's layout.
    parent.setLayout(layout);
  }

  /**
   * Gives the column the width it has in all layouts of the host.
   */
  public void setParent(int column, @NotNull PageHost host) {
    this.host = host;
    this.hostColumn = column;
    // columnWidths later widens this column to at least host.getWidth().
    host.join(this, column);
  }

  /**
   * @return the widest control that lies in this column alone
   */
  int getNaturalWidth(int column) {
    int width = 0;
    for (Cell cell : cells) {
      // Spanning cells are left out because their width is shared among columns; the width counted
      // includes the cell's indent.
      if (cell.column == column && cell.columnSpan == 1 && !cell.control.isDisposed()) {
        width = Math.max(width, cell.preferredSize(SWT.DEFAULT).x);
      }
    }
    return width;
  }

  public void addLabeled(@NotNull LabeledTextField field, int row, int column) {
    add(field.getLabel(), row, column);
    // The field goes two columns to the right, leaving the column between free, and fills its cell
    // both ways.
    add(field.getControl(), row, column + 2, 1, 1, Alignment.FILL, Alignment.FILL);
  }

  private void addCell(@NotNull Cell cell) {
    // Re-adding a control moves it instead of placing it twice.
    cells.removeIf(existing -> existing.control == cell.control);
    cells.add(cell);
    // Row only grows here: adding a cell above the current row leaves it unchanged.
    this.row = Math.max(this.row, cell.row);
  }

  private static final class Cell {
    final Control control;
    final int row;
    final int column;
    final int rowSpan;
    final int columnSpan;
    final int horizontal;
    final int vertical;
    final int indent;

    Cell(Control control, int row, int column, int rowSpan, int columnSpan, int horizontal, int vertical, int indent) {
      this.control = control;
      this.row = row;
      this.column = column;
      // Spans below 1 count as 1, so span arithmetic always covers at least one column or row.
      this.rowSpan = Math.max(1, rowSpan);
      this.columnSpan = Math.max(1, columnSpan);
      this.horizontal = horizontal;
      this.vertical = vertical;
      this.indent = indent;
    }

    Point preferredSize(int width) {
      int widthHint = SWT.DEFAULT;
      if (width != SWT.DEFAULT) {
        // A given width includes the indent, so the control is measured at the width minus the
        // indent, never below 0.
        widthHint = Math.max(0, width - indent);
      }
      else if (control.getLayoutData() instanceof GridData data && data.widthHint != SWT.DEFAULT) {
        widthHint = data.widthHint;
      }
      final Point size = control.computeSize(widthHint, SWT.DEFAULT);
      // The returned width covers the indent: e.g. indent 20 and a control 100 wide give 120. A
      // given width is returned as it is.
      return new Point(width != SWT.DEFAULT ? width : size.x + indent, size.y);
    }
  }

  private final class CellLayout extends Layout {

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
      // Widths come first because heights of filled wrapping controls depend on their column
      // widths.
      final int[] widths = columnWidths(wHint);
      final int[] heights = rowHeights(widths);
      final Point size = new Point(total(widths, horizontalSpacing) + 2 * margin + leftIndent, total(heights, verticalSpacing) + totalGaps() + 2 * margin);
      // Explicit hints override the computed size.
      return new Point(wHint != SWT.DEFAULT ? wHint : size.x, hHint != SWT.DEFAULT ? hHint : size.y);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
      final Rectangle area = composite.getClientArea();
      // Natural widths come first; any room the client area has beyond them goes to growing
      // columns. A smaller area shrinks nothing.
      final int[] widths = columnWidths(SWT.DEFAULT);
      distribute(widths, area.width - 2 * margin - leftIndent - total(widths, horizontalSpacing), growing(widths.length, growingColumns, growLastColumn));
      // Heights are measured with the final widths, so filled wrapping text gets the height for
      // its real width.
      final int[] heights = rowHeights(widths);
      distribute(heights, area.height - 2 * margin - totalGaps() - total(heights, verticalSpacing), growing(heights.length, growingRows, growLastRow));
      final int[] xs = offsets(widths, area.x + margin + leftIndent, horizontalSpacing, Map.of());
      final int[] ys = offsets(heights, area.y + margin, verticalSpacing, gaps);
      for (Cell cell : cells) {
        if (cell.control.isDisposed()) {
          continue;
        }
        // The cell width spans its columns and the spacing between them, minus the indent.
        final int cellWidth = span(widths, cell.column, cell.columnSpan, horizontalSpacing) - cell.indent;
        final int cellHeight = span(heights, cell.row, cell.rowSpan, verticalSpacing);
        final Point size = cell.preferredSize(cell.horizontal == SWT.FILL ? cellWidth : SWT.DEFAULT);
        // preferredSize includes the indent, so it is taken off again; a control that does not
        // fill never gets wider than its cell.
        final int width = cell.horizontal == SWT.FILL ? cellWidth : Math.min(size.x - cell.indent, cellWidth);
        final int height = cell.vertical == SWT.FILL ? cellHeight : Math.min(size.y, cellHeight);
        // The indent is added, plus the alignment offset, e.g. CENTER with 40 free pixels adds 20.
        final int x = xs[cell.column] + cell.indent + align(cell.horizontal, cellWidth - width);
        final int y = ys[cell.row] + align(cell.vertical, cellHeight - height);
        cell.control.setBounds(x, y, width, height);
      }
    }

    private int[] columnWidths(int wHint) {
      // The array is at least definedColumns long, so declared but empty columns exist.
      final int[] widths = new int[Math.max(definedColumns, extent(true))];
      for (int column : spacingColumns) {
        widths[column] = LARGE_SPACING;
      }
      fit(widths, true, null, horizontalSpacing);
      // A host column takes the larger of its own width and the host's width.
      if (host != null && hostColumn < widths.length) {
        widths[hostColumn] = Math.max(widths[hostColumn], host.getWidth());
      }
      // Only a width hint is spread here; layout spreads the client area itself.
      if (wHint != SWT.DEFAULT) {
        distribute(widths, wHint - 2 * margin - leftIndent - total(widths, horizontalSpacing), growing(widths.length, growingColumns, growLastColumn));
      }
      return widths;
    }

    private int[] rowHeights(int[] widths) {
      final int[] heights = new int[extent(false)];
      fit(heights, false, widths, verticalSpacing);
      return heights;
    }

    private void fit(int[] sizes, boolean horizontal, int[] widths, int spacing) {
      // Single-span cells are fitted in the first pass and spanning cells in the second, so spans
      // only add what their columns still lack. For example, columns of 50 and 30 with spacing 5
      // give a span of 85; a spanning cell that wants 100 adds 15 to the second column.
      for (int pass = 0; pass < 2; pass++) {
        for (Cell cell : cells) {
          if (cell.control.isDisposed()) {
            continue;
          }
          final int start = horizontal ? cell.column : cell.row;
          final int count = horizontal ? cell.columnSpan : cell.rowSpan;
          if ((count == 1) != (pass == 0)) {
            continue;
          }
          // During the height pass, fill cells are measured at their spanned width. During the
          // width pass, widths is null, so cells are measured at their natural size.
          final int width = widths == null || cell.horizontal != SWT.FILL ? SWT.DEFAULT : span(widths, cell.column, cell.columnSpan, horizontalSpacing);
          final Point size = cell.preferredSize(width);
          final int missing = (horizontal ? size.x : size.y) - span(sizes, start, count, spacing);
          if (missing > 0) {
            // All missing space goes to the last entry the cell spans.
            sizes[start + count - 1] += missing;
          }
        }
      }
    }

    private int extent(boolean horizontal) {
      int extent = 0;
      for (Cell cell : cells) {
        extent = Math.max(extent, horizontal ? cell.column + cell.columnSpan : cell.row + cell.rowSpan);
      }
      return extent;
    }

    private int totalGaps() {
      int total = 0;
      for (int gap : gaps.values()) {
        total += gap;
      }
      return total;
    }

    private int[] offsets(int[] sizes, int start, int spacing, Map<Integer, Integer> extra) {
      final int[] offsets = new int[sizes.length];
      int position = start;
      for (int i = 0; i < sizes.length; i++) {
        // The gap for row i is added before that row's offset. For example, starting at 5 with
        // heights 20 and 30, spacing 5 and a gap of 10 at row 1, the offsets are 5 and 40.
        position += extra.getOrDefault(i, 0);
        offsets[i] = position;
        position += sizes[i] + spacing;
      }
      return offsets;
    }
  }

  /**
   * Indexes past the end are ignored; growLast also marks the last entry.
   */
  private static boolean[] growing(int count, Set<Integer> indexes, boolean growLast) {
    final boolean[] growing = new boolean[count];
    for (int i : indexes) {
      if (i < count) {
        growing[i] = true;
      }
    }
    if (growLast && count > 0) {
      growing[count - 1] = true;
    }
    return growing;
  }

  /**
   * Splits the extra space evenly, and any remainder goes one pixel each to the first growing
   * entries. For example, 7 shared among 3 gives 3, 2 and 2.
   */
  private static void distribute(int[] sizes, int extra, boolean[] growing) {
    int count = 0;
    for (boolean grow : growing) {
      count += grow ? 1 : 0;
    }
    // With no extra space or no growing entry, sizes stay unchanged; sizes never shrink here.
    if (extra <= 0 || count == 0) {
      return;
    }
    final int share = extra / count;
    int rest = extra % count;
    for (int i = 0; i < sizes.length; i++) {
      if (growing[i]) {
        sizes[i] += share + (rest-- > 0 ? 1 : 0);
      }
    }
  }

  private static int total(int[] sizes, int spacing) {
    return span(sizes, 0, sizes.length, spacing);
  }

  /**
   * Stops at the end of the array and counts spacing only between the entries it used, so a span
   * of one entry adds no spacing.
   */
  private static int span(int[] sizes, int start, int count, int spacing) {
    int total = 0;
    int used = 0;
    for (int i = start; i < Math.min(sizes.length, start + count); i++) {
      total += sizes[i];
      used++;
    }
    return total + Math.max(0, used - 1) * spacing;
  }

  /**
   * CENTER takes half the free space and END all of it; BEGINNING, FILL and any other value take
   * none.
   */
  private static int align(int alignment, int free) {
    return switch (alignment) {
      case SWT.CENTER -> free / 2;
      case SWT.END -> free;
      default -> 0;
    };
  }
}
