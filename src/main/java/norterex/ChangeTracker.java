package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps the column widths of the window's tables in the preferences as the user changes them.
 */
final class ChangeTracker {
  @NotNull private final Preferences preferences;

  ChangeTracker(@NotNull Preferences preferences) {
    this.preferences = preferences;
  }

  /**
   * Gives the table's columns their stored widths and stores each width the user sets.
   */
  void track(@NotNull Table table, @NotNull String key) {
    final TableColumn[] columns = table.getColumns();
    for (int i = 0; i < columns.length; i++) {
      final TableColumn column = columns[i];
      final String columnKey = key + ".column" + i;
      final String width = preferences.getString(columnKey, null);
      if (width != null) {
        column.setWidth(Integer.parseInt(width));
      }
      column.addListener(SWT.Resize, event -> preferences.putString(columnKey, String.valueOf(column.getWidth())));
    }
  }
}
