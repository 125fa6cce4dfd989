/*
 * Wraps an SWT table that lists My History rows. The current rows are also kept in a field, so
 * callers can read them without going through the widget. setup must run once after construction
 * to hook Enter, double-click and the empty-text painting. Actions are set later through setters
 * and are read only when an event fires. setRows rebuilds every item from the label provider and
 * restores the given selection.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The table of My History: one item per row, its text from the label provider; with no rows it shows the empty text.
 */
final class HistoryTableModel {
  @NotNull private final HistoryLabelProvider labels;
  @NotNull private final TableView viewer;
  /**
   * Starts empty, so getRows, getRowCount and the paint listener already work before the first
   * setRows.
   */
  @NotNull private List<HistoryRow> rows = List.of();
  @NotNull private Supplier<String> emptyText = () -> "";
  @NotNull private Collection<AbstractAction> toolbar = List.of();
  @NotNull private Collection<AbstractAction> menu = List.of();
  @Nullable private AbstractAction action;
  @Nullable private Runnable doubleClickAction;

  HistoryTableModel(@NotNull HistoryLabelProvider labels, @NotNull Composite parent) {
    this.labels = labels;
    // SWT.MULTI lets several rows be selected at once, which getSelectedRows collects.
    // FULL_SELECTION highlights the whole row.
    this.viewer = new TableView(new Table(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER));
  }

  void setup() {
    final Table table = viewer.getTable();
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    // The action field is read when the event fires, not when the listener is added, so setAction
    // may be called after setup.
    table.addListener(SWT.DefaultSelection, event -> {
      if (action != null) {
        action.run();
      }
    });
    table.addListener(SWT.MouseDoubleClick, event -> {
      if (doubleClickAction != null) {
        doubleClickAction.run();
      }
    });
    // Paints the empty text at (4, 4) with a transparent background whenever there are no rows.
    // The supplier is called on every paint, so its text can change without new rows.
    table.addListener(SWT.Paint, event -> {
      if (rows.isEmpty()) {
        event.gc.drawText(emptyText.get(), 4, 4, true);
      }
    });
  }

  @NotNull
  TableView getViewer() {
    return viewer;
  }

  void setEmptyTextSupplier(@NotNull Supplier<String> emptyText) {
    this.emptyText = emptyText;
  }

  void setAction(@NotNull AbstractAction action) {
    this.action = action;
  }

  void setCommitSource(@NotNull Collection<AbstractAction> toolbar) {
    this.toolbar = toolbar;
  }

  void setOtherCommits(@NotNull Collection<AbstractAction> menu) {
    this.menu = menu;
    // Passes the toolbar collection set at this moment, so setCommitSource has to be called before
    // this method for the toolbar actions to be included.
    ActionMenus.install(viewer.getTable(), toolbar, this.menu);
  }

  void setDoubleClickAction(@NotNull Runnable doubleClickAction) {
    this.doubleClickAction = doubleClickAction;
  }

  @NotNull
  List<HistoryRow> getRows() {
    return rows;
  }

  int getRowCount() {
    return rows.size();
  }

  @NotNull
  List<HistoryRow> getSelectedRows() {
    final List<HistoryRow> selected = new ArrayList<>();
    for (TableItem item : viewer.getTable().getSelection()) {
      // setRows stores a HistoryRow as each item's data, so this cast holds for every item this
      // class creates.
      selected.add((HistoryRow)item.getData());
    }
    return selected;
  }

  void setRows(@NotNull List<HistoryRow> rows, @NotNull Set<HistoryRow> selection) {
    // Copies the rows so the caller may change its list afterwards. The copy rejects null rows.
    this.rows = List.copyOf(rows);
    final Table table = viewer.getTable();
    // All old items are dropped. A row is selected again when the selection set contains an equal
    // row, so a selection survives a rebuild as long as the rows compare equal.
    table.removeAll();
    final List<TableItem> selected = new ArrayList<>();
    for (HistoryRow row : rows) {
      final TableItem item = new TableItem(table, SWT.NONE);
      item.setData(row);
      item.setText(labels.getText(row));
      // A null foreground, which the label provider gives for every row except a tracked branch's
      // counts, resets the item to the table's default colour.
      item.setForeground(labels.getForeground(row));
      if (selection.contains(row)) {
        selected.add(item);
      }
    }
    // Replaces any earlier selection. An empty array leaves nothing selected.
    table.setSelection(selected.toArray(new TableItem[0]));
    // Forces a repaint so the paint listener draws or clears the empty text.
    table.redraw();
  }

  /**
   * Drops the rows.
   */
  void clear() {
    rows = List.of();
    viewer.getTable().removeAll();
    viewer.getTable().redraw();
  }

  /**
   * Forgets the selection and the scrolling of rows shown before.
   */
  void reset() {
    // Leaves the rows and items in place and only clears the selection and scrolls back to the
    // first row.
    viewer.getTable().deselectAll();
    viewer.getTable().setTopIndex(0);
  }

  void revealSelection() {
    viewer.getTable().showSelection();
  }
}
