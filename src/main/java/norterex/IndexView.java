/*
 * A table view listing the paths of index entries that have a staged id. setCommit clears the
 * table, reloads the index through IndexLoader.DEFAULT and keeps the loaded state for getState. It
 * then adds one row per qualifying entry, with the entry as the row data. Selecting rows notifies
 * listeners through fireChanged.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The index: its entries, read again whenever the work tree's commit to come changes.
 */
final class IndexView extends ViewPanel {
  @NotNull private final Table table;
  @NotNull private final Repository repository;
  @Nullable private IndexState state;

  IndexView(@NotNull Composite parent, @NotNull Repository repository) {
    this.repository = repository;
    table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION);
    table.addListener(SWT.Selection, event -> fireChanged());
  }

  void setCommit(@Nullable CommitInfo commit) {
    table.removeAll();
    final IndexSnapshot index = IndexLoader.DEFAULT.load(repository.getRepository());
    state = index.getState();
    index.forEachEntry(entry -> {
      // Entries with no staged id get no row.
      if (((IndexEntry)entry).getIndexId() == null) {
        return;
      }
      final TableItem item = new TableItem(table, SWT.NONE);
      item.setText(((IndexEntry)entry).getPath().getPath());
      // The row data holds the entry itself, so selection handlers can read it back from the item.
      item.setData(entry);
    });
  }

  @Nullable
  IndexState getState() {
    return state;
  }

  @NotNull
  @Override
  public Control getControl() {
    return table;
  }
}
