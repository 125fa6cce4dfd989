/*
 * Shows a one-column SWT table of refs built from the model's pull-request info, filtered by the
 * filter bar text. update() replaces the entry list, and fill() rebuilds the rows from it. fill()
 * also runs on every filter edit, so the entries and filter fields are the state the two paths
 * share. Selecting rows notifies change listeners, while double-click or Enter fires the
 * focus-request listeners. The entries of the selected rows back getNodes() and getNodeState().
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * The refs mode's list: every branch, remote branch and tag of the repository, filtered by the filter bar's text.
 */
final class RefsView extends ViewPanel {
  @NotNull private final Composite composite;
  @NotNull private final FilterBar filterBar;
  @NotNull private final Table table;
  private final List<Runnable> focusRequestListeners = new ArrayList<>();
  /**
   * Starts empty, so a filter edit before the first update() lists no rows.
   */
  @NotNull private List<Entry> entries = List.of();
  @NotNull private String filter = "";

  RefsView(@NotNull ModeController modeController, @NotNull CommitSource commitSource, @NotNull ChangeTracker tracker, @NotNull ViewFormat format,
           @NotNull Preferences preferences, @NotNull Composite parent) {
    composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));
    // A filter edit stores the text and rebuilds the rows from the entries already held, without
    // rereading the model.
    filterBar = new FilterBar(composite, "Branches + Tags", text -> {
      filter = text;
      fill();
    });
    table = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION);
    table.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.FILL, SWT.FILL, true, true));
    table.setHeaderVisible(true);
    new TableColumn(table, SWT.NONE).setText("Ref");
    table.getColumn(0).setWidth(200);
    tracker.track(table, "refs");
    table.addListener(SWT.Selection, event -> fireChanged());
    table.addListener(SWT.DefaultSelection, event -> focusRequestListeners.forEach(Runnable::run));
    addAction(filterBar.showAction);
  }

  void addFocusRequestListener(@NotNull Runnable listener) {
    focusRequestListeners.add(listener);
  }

  void setActionGroup(@NotNull Collection<AbstractAction> actions) {
    actions.forEach(this::addAction);
  }

  @NotNull
  Control getFilterControl() {
    return filterBar.control;
  }

  /**
   * Lists the model's refs, keeping the selection.
   */
  void update(@NotNull GraphState model, boolean reset) {
    // With no pull-request info the list becomes empty rather than keeping the previous entries.
    final PullRequestInfo info = model.getPullRequestInfo();
    final List<Entry> refs = new ArrayList<>();
    if (info != null) {
      for (RefEntry entry : info.getRefEntries()) {
        refs.add(new LocalBranchEntry(entry.getRef(), RefUtil.getCommit(entry)));
      }
    }
    entries = refs;
    fill();
  }

  private void fill() {
    // The selection is read before removeAll() clears it. Rows are reselected by entry equality,
    // so an entry hidden by the filter loses its selection.
    final List<Entry> selected = getSelected();
    table.removeAll();
    for (Entry entry : entries) {
      // Both sides are lower-cased, so the filter "Feat" matches a row named "feature/x".
      if (entry.getRef().getDisplayName().toLowerCase().contains(filter.toLowerCase())) {
        final TableItem item = new TableItem(table, SWT.NONE);
        item.setText(entry.getRef().getDisplayName());
        item.setData(entry);
        if (selected.contains(entry)) {
          table.select(table.indexOf(item));
        }
      }
    }
  }

  @NotNull
  private List<Entry> getSelected() {
    final List<Entry> selected = new ArrayList<>();
    for (TableItem item : table.getSelection()) {
      // Every row gets its Entry as data in fill(), so this cast holds for any row of this table.
      selected.add((Entry)item.getData());
    }
    return selected;
  }

  @NotNull
  RefSelection getNodes() {
    return new RefSelection(getSelected());
  }

  @NotNull
  NodeState getNodeState() {
    return getNodes();
  }

  /**
   * Selects the branch's row after running the command, false if the list has no such row.
   */
  boolean selectBranch(@NotNull Ref2 branch, @NotNull Runnable command) {
    // Only the rows currently shown are searched. A branch hidden by the filter therefore returns
    // false, and the command does not run.
    for (TableItem item : table.getItems()) {
      if (((Entry)item.getData()).getRef().equals(branch)) {
        // The command runs only once the row is known to exist, and before the row is selected.
        command.run();
        table.setSelection(item);
        table.showSelection();
        return true;
      }
    }
    return false;
  }

  @NotNull
  @Override
  public Control getControl() {
    return composite;
  }

  @NotNull
  @Override
  Control getMenuControl() {
    return table;
  }

  @Override
  public void setFocus() {
    table.setFocus();
  }
}
