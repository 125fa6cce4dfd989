/*
 * Shows rows of any type in an SWT table whose columns each render and compare a row. setRows
 * sorts the rows by the chosen sort columns and keeps each row's rendered cells on its item. A
 * paint listener then draws each cell's pieces in their own colours, and a menu from createColumns
 * shows or hides columns by setting their width. restoreState followed by finishSetup loads the
 * kept column widths and then saves each later resize into the same settings.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of items with columns that render and order them; cells may have coloured pieces.
 */
public final class ItemTable {

  /**
   * The item data key under which each row's rendered cells are kept for painting.
   */
  private static final String CELLS = "cells";

  private final Table table;
  private final List<AbstractTableColumn> columns = new ArrayList<>();
  /**
   * The sort order, with columns matched by title. It is empty until set, so rows keep their given
   * order.
   */
  private SortColumn[] sortColumns = new SortColumn[0];
  /**
   * Null until restoreState. Resize listeners save widths only once it is set.
   */
  @Nullable
  private Preferences state;

  public ItemTable(boolean headerVisible, @NotNull Composite parent) {
    table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
    table.setHeaderVisible(headerVisible);
    // Removing FOREGROUND stops SWT from drawing each item's text itself. Without this, the text
    // would appear twice under the coloured pieces that paint draws.
    table.addListener(SWT.EraseItem, event -> event.detail &= ~SWT.FOREGROUND);
    table.addListener(SWT.PaintItem, this::paint);
  }

  public void addColumn(@NotNull AbstractTableColumn column) {
    columns.add(column);
    final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
    tableColumn.setText(column.getTitle());
    // 160 pixels is the width every new column starts with, and also what the menu restores.
    tableColumn.setWidth(160);
  }

  /**
   * A hidden column has no width until the table's menu shows it.
   */
  public void addColumn(@NotNull AbstractTableColumn column, boolean visible) {
    addColumn(column);
    if (!visible) {
      // A width of 0 is how this table hides a column. The column menu reads it the same way.
      table.getColumn(columns.size() - 1).setWidth(0);
    }
  }

  /**
   * Gives the table its menu to show and hide each column.
   */
  public void createColumns() {
    // Call this after all addColumn calls. It makes one menu item per column that exists now, and
    // the Show listener pairs menu item i with column i.
    final Menu menu = new Menu(table);
    menu.addListener(SWT.Show, event -> {
      for (int i = 0; i < menu.getItemCount(); i++) {
        menu.getItem(i).setSelection(table.getColumn(i).getWidth() > 0);
      }
    });
    for (TableColumn column : table.getColumns()) {
      final MenuItem item = new MenuItem(menu, SWT.CHECK);
      item.setText(column.getText());
      // Showing a column again gives it 160 pixels, not the width it had before it was hidden.
      item.addListener(SWT.Selection, event -> column.setWidth(item.getSelection() ? 160 : 0));
    }
    table.setMenu(menu);
  }

  public void setSizeHint(int rows, int width) {
    // The height fits the given rows below the header. For example, 10 rows of 20 pixels under a
    // 25-pixel header give 225.
    final GridData data = new GridData(width, rows * table.getItemHeight() + table.getHeaderHeight());
    table.setLayoutData(data);
  }

  /**
   * The columns take the widths kept in these settings; {@link #finishSetup()} keeps them there.
   */
  public void restoreState(@NotNull Preferences settings) {
    state = settings;
    for (int i = 0; i < table.getColumnCount(); i++) {
      // Widths are kept under "width.0", "width.1" and so on. Integer.parseInt throws on a stored
      // value that is not a number.
      final String width = settings.getString("width." + i, null);
      if (width != null) {
        table.getColumn(i).setWidth(Integer.parseInt(width));
      }
    }
  }

  /**
   * Call this after restoreState. Adding the resize listeners only now keeps the widths being
   * restored from being written back, and each listener reads state when the resize happens.
   */
  public void finishSetup() {
    for (int i = 0; i < table.getColumnCount(); i++) {
      final TableColumn column = table.getColumn(i);
      final String key = "width." + i;
      column.addListener(SWT.Resize, event -> {
        if (state != null) {
          state.putString(key, String.valueOf(column.getWidth()));
        }
      });
    }
  }

  public void addSelectionListener(@NotNull Runnable listener) {
    table.addListener(SWT.Selection, event -> listener.run());
  }

  public int getSelectionCount() {
    return table.getSelectionCount();
  }

  /**
   * What a double-click or Enter on a row does.
   */
  public void setDefaultAction(@NotNull Runnable action) {
    table.addListener(SWT.DefaultSelection, event -> action.run());
  }

  /**
   * The text the table shows while it has no rows.
   */
  public void setEmptyMessage(@NotNull Supplier<String> message) {
    table.addListener(SWT.Paint, event -> {
      if (table.getItemCount() == 0) {
        // The message is drawn 5 pixels in from the left and 5 pixels below the header.
        event.gc.drawText(message.get(), 5, table.getHeaderHeight() + 5, true);
      }
    });
  }

  public void refresh() {
    table.redraw();
  }

  /**
   * The table is at least this large, and as wide as its columns.
   */
  public void setMinimumSize(@NotNull Point size) {
    // The width is never less than the table's preferred width for its columns.
    table.setLayoutData(new GridData(Math.max(size.x, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), size.y));
  }

  public void setSortColumns(@NotNull SortColumn[] sortColumns) {
    // Cloning the array means later changes to the caller's array do not change the sort.
    this.sortColumns = sortColumns.clone();
  }

  @NotNull
  public Table getControl() {
    return table;
  }

  /**
   * Shows the items in the order of the sort columns.
   */
  @SuppressWarnings("unchecked")
  void setRows(@NotNull List<?> items) {
    final List<Object> rows = new ArrayList<>(items);
    // Starts with every row equal, then adds one tie-breaker per sort column in the given order.
    // List.sort is stable, so rows that compare equal keep their input order.
    Comparator<Object> order = (a, b) -> 0;
    for (SortColumn sort : sortColumns) {
      for (AbstractTableColumn column : columns) {
        if (column.getTitle().equals(sort.title)) {
          // A column's third argument is true for ascending, the opposite of the sort's descending
          // flag.
          order = order.thenComparing((a, b) -> column.compare(a, b, !sort.descending));
        }
      }
    }
    rows.sort(order);
    table.removeAll();
    for (Object row : rows) {
      final TableItem item = new TableItem(table, SWT.NONE);
      final TableCell[] cells = new TableCell[columns.size()];
      for (int i = 0; i < cells.length; i++) {
        cells[i] = new TableCell();
        // Each column renders the row into a fresh cell. The cell's plain text is also set as the
        // item's text, while paint draws the coloured pieces.
        columns.get(i).renderRepository(row, cells[i]);
        item.setText(i, cells[i].getText());
      }
      item.setData(row);
      // These cells are what paint reads back under CELLS.
      item.setData(CELLS, cells);
    }
  }

  @Nullable
  Object getSelectedItem() {
    final int index = table.getSelectionIndex();
    // Returns the row object that setRows stored on the item, not the TableItem.
    return index >= 0 ? table.getItem(index).getData() : null;
  }

  void select(@Nullable Object row) {
    table.deselectAll();
    final TableItem[] items = table.getItems();
    for (int i = 0; i < items.length; i++) {
      // Rows are matched by identity (==), not equals. With no match, the table ends with nothing
      // selected.
      if (items[i].getData() == row) {
        table.select(i);
        table.showSelection();
      }
    }
    // Selecting in code does not fire SWT.Selection, so the listeners are notified here, even when
    // nothing was selected.
    table.notifyListeners(SWT.Selection, new Event());
  }

  private void paint(@NotNull Event event) {
    final TableCell[] cells = (TableCell[]) event.item.getData(CELLS);
    // An item without cells, or a column beyond them, is left blank.
    if (cells == null || event.index >= cells.length) {
      return;
    }
    final GC gc = event.gc;
    final boolean selected = (event.detail & SWT.SELECTED) != 0;
    int x = event.x + 2;
    final TableCell cell = cells[event.index];
    for (int i = 0; i < cell.texts.size(); i++) {
      final ThemeColor color = cell.colors.get(i);
      // The foreground is reset for each piece. A selected row uses the selection text colour and
      // ignores the piece's own colour so it stays readable.
      gc.setForeground(table.getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
      if (color != null && !selected) {
        gc.setForeground(color.getColor(table.getDisplay()));
      }
      final Point extent = gc.textExtent(cell.texts.get(i));
      // Each piece is centred vertically and placed right after the previous one. A row 20 pixels
      // high with text 14 pixels high draws at y + 3.
      gc.drawText(cell.texts.get(i), x, event.y + Math.max(0, (event.height - extent.y) / 2), true);
      x += extent.x;
    }
  }
}
