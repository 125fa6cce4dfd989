package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of items with columns that render and order them; cells may have coloured pieces.
 */
public final class ItemTable {

  private static final String CELLS = "cells";

  private final Table table;
  private final List<AbstractTableColumn> columns = new ArrayList<>();
  private SortColumn[] sortColumns = new SortColumn[0];

  public ItemTable(boolean headerVisible, @NotNull Composite parent) {
    table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
    table.setHeaderVisible(headerVisible);
    table.addListener(SWT.EraseItem, event -> event.detail &= ~SWT.FOREGROUND);
    table.addListener(SWT.PaintItem, this::paint);
  }

  public void addColumn(@NotNull AbstractTableColumn column) {
    columns.add(column);
    final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
    tableColumn.setText(column.getTitle());
    tableColumn.setWidth(160);
  }

  /**
   * The table is at least this large, and as wide as its columns.
   */
  public void setMinimumSize(@NotNull Point size) {
    table.setLayoutData(new GridData(Math.max(size.x, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), size.y));
  }

  public void setSortColumns(@NotNull SortColumn[] sortColumns) {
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
    Comparator<Object> order = (a, b) -> 0;
    for (SortColumn sort : sortColumns) {
      for (AbstractTableColumn column : columns) {
        if (column.getTitle().equals(sort.title)) {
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
        columns.get(i).renderRepository(row, cells[i]);
        item.setText(i, cells[i].getText());
      }
      item.setData(row);
      item.setData(CELLS, cells);
    }
  }

  @Nullable
  Object getSelection() {
    final int index = table.getSelectionIndex();
    return index >= 0 ? table.getItem(index).getData() : null;
  }

  void select(@Nullable Object row) {
    table.deselectAll();
    final TableItem[] items = table.getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i].getData() == row) {
        table.select(i);
        table.showSelection();
      }
    }
    table.notifyListeners(SWT.Selection, new Event());
  }

  private void paint(@NotNull Event event) {
    final TableCell[] cells = (TableCell[]) event.item.getData(CELLS);
    if (cells == null || event.index >= cells.length) {
      return;
    }
    final GC gc = event.gc;
    final boolean selected = (event.detail & SWT.SELECTED) != 0;
    int x = event.x + 2;
    final TableCell cell = cells[event.index];
    for (int i = 0; i < cell.texts.size(); i++) {
      final ThemeColor color = cell.colors.get(i);
      gc.setForeground(table.getDisplay().getSystemColor(selected ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
      if (color != null && !selected) {
        gc.setForeground(color.getColor(table.getDisplay()));
      }
      final Point extent = gc.textExtent(cell.texts.get(i));
      gc.drawText(cell.texts.get(i), x, event.y + Math.max(0, (event.height - extent.y) / 2), true);
      x += extent.x;
    }
  }
}
