/*
 * Binds one item list to a table: setting the list subscribes refresh to the list's changes and
 * redraws at once. refresh keeps the selected item across each redraw.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps an {@link ItemTable} showing an {@link ItemList}.
 */
public final class TableViewerModel {

  private final ItemTable table;
  private ItemList items;

  public TableViewerModel(@NotNull ItemTable table) {
    this.table = table;
  }

  /**
   * Call this before refresh or getItems, since the list starts unset.
   */
  public void setItems(@NotNull ItemList items) {
    this.items = items;
    items.addListener(this::refresh);
    refresh();
  }

  @NotNull
  public ItemList getItems() {
    return items;
  }

  public void refresh() {
    // Read before setRows replaces the rows, then handed back to select.
    final Object selection = table.getSelectedItem();
    table.setRows(items);
    table.select(selection);
  }

  public void select(@Nullable Object item) {
    table.select(item);
  }

  @Nullable
  public Object getSelection() {
    return table.getSelectedItem();
  }

  @NotNull
  ItemTable getTable() {
    return table;
  }
}
