/*
 * Shows the repository's stashes in a single-selection table below a one-line status label. update
 * refills the table from the model's stash entries and carries the previous selection over by
 * commit id, setStatus rewrites the label, and getState reads the selected entries back from each
 * item's data. Any selection change in the table calls fireChanged.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes mode's list: the repository's stashes, the newest first, below the repository's status.
 */
final class BranchesView extends ViewPanel {
  @NotNull private final Composite composite;
  @NotNull private final Label status;
  @NotNull private final Table table;

  BranchesView(@NotNull Composite parent, @NotNull com.syntevo.norterex.AppContext appContext) {
    composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    status = new Label(composite, SWT.NONE);
    status.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    table = new Table(composite, SWT.SINGLE | SWT.FULL_SELECTION);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    table.addListener(SWT.Selection, event -> fireChanged());
  }

  void update(@NotNull GraphState model, boolean reset) {
    // Read before removeAll, which would discard the selection.
    final StashEntry selected = getState().getSelected();
    table.removeAll();
    for (StashEntry stash : model.getStreamInfo().getEntries()) {
      final TableItem item = new TableItem(table, SWT.NONE);
      // Only the message's first line is shown; an empty message gives an empty text.
      item.setText(String.valueOf(stash.getCommit().getMessage()).lines().findFirst().orElse(""));
      item.setData(stash);
      // Matched by commit id, not by entry object; with reset true, nothing is reselected.
      if (!reset && selected != null && selected.getCommitId().equals(stash.getCommitId())) {
        table.setSelection(item);
      }
    }
  }

  /**
   * Shows how many stashes the repository has and whether its work tree or index changed.
   */
  void setStatus(@Nullable RepoStatus repoStatus) {
    // E.g. 2 stashes, 3 changed files and a dirty index show "2 stashes, work tree changed, index
    // changed"; null shows an empty label.
    status.setText(repoStatus == null ? "" : repoStatus.getStashCount() + " stashes" + (repoStatus.getWorkingTreeChanges() > 0 ? ", work tree changed" : "")
                                             + (repoStatus.isIndexDirty() ? ", index changed" : ""));
  }

  @NotNull
  SelectionSet getState() {
    final List<StashEntry> selected = new ArrayList<>();
    for (TableItem item : table.getSelection()) {
      // Each item's data is the StashEntry set in update.
      selected.add((StashEntry)item.getData());
    }
    return new SelectionSet(selected);
  }

  @NotNull
  @Override
  Control getMenuControl() {
    return table;
  }

  @NotNull
  @Override
  public Control getControl() {
    return composite;
  }
}
