package norterex;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table whose items hold their rows.
 */
public final class TableView {
  @NotNull private final Table table;

  public TableView(@NotNull Table table) {
    this.table = table;
  }

  @NotNull
  public Table getTable() {
    return table;
  }

  /**
   * Selects the row's item, nothing if no item holds the row.
   */
  public void select(@Nullable Object row) {
    table.deselectAll();
    for (TableItem item : table.getItems()) {
      if (item.getData() == row) {
        table.setSelection(item);
        return;
      }
    }
  }
}
