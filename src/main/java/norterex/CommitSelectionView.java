/*
 * Shows at most one commit in a single-row table. Both setCommit and a user's click pass the
 * commit and its repository to the consumer.
 */
package norterex;

import java.nio.file.Path;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The commits the work-tree mode can show the files of: the work tree as the commit to come. Setting or choosing one
 * hands it to the consumer.
 */
final class CommitSelectionView extends ViewPanel {
  @NotNull private final Table table;
  @NotNull private final BiConsumer<Path, CommitInfo> consumer;

  CommitSelectionView(@NotNull Composite parent, @NotNull TreeCache treeCache, @NotNull BiConsumer<Path, CommitInfo> consumer) {
    this.consumer = consumer;
    table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION);
    table.addListener(SWT.Selection, event -> {
      if (table.getSelectionIndex() >= 0) {
        // Row data is always the CommitInfo stored by setCommit, so the cast holds. With no row
        // selected, the consumer is not called.
        final CommitInfo commit = (CommitInfo)table.getItem(table.getSelectionIndex()).getData();
        consumer.accept(commit.getRepositoryId(), commit);
      }
    });
  }

  void setCommit(@Nullable CommitInfo commit) {
    // Clearing first keeps the table to one row. A null commit leaves the table empty and does not
    // call the consumer.
    table.removeAll();
    if (commit == null) {
      return;
    }
    final TableItem item = new TableItem(table, SWT.NONE);
    // A null id marks the work tree, labelled with its change count, e.g. "Working Tree (3
    // changes)".
    item.setText(commit.getId() == null ? "Working Tree (" + commit.getFileStatuses().size() + " changes)" : commit.toString());
    item.setData(commit);
    // SWT's setSelection sends no selection event, so the consumer is called directly below.
    table.setSelection(item);
    consumer.accept(commit.getRepositoryId(), commit);
  }

  @NotNull
  @Override
  public Control getControl() {
    return table;
  }
}
