/*
 * Fills a single-selection SWT table with HEAD's reflog entries, each row keeping its IdChange as
 * data, and reports the selected entry as a ReflogSource; a selection change in the table fires
 * the panel's change notification.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * The reflog mode's list: the entries of HEAD's reflog, the newest first.
 */
final class SelectionView extends ViewPanel {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.reflog");

  @NotNull private final Table table;

  SelectionView(@NotNull RepositorySupport repositorySupport, @NotNull Composite parent) {
    table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION);
    // Every selection change in the table fires the panel's change event, so listeners can ask
    // getState for the new entry.
    table.addListener(SWT.Selection, event -> fireChanged());
  }

  void update(@NotNull GraphState model, boolean reset) {
    // Old rows are dropped first, so each update rebuilds the list from scratch rather than adding
    // to it.
    table.removeAll();
    // The repository is opened only for this read and closed by try-with-resources, also when
    // reading fails.
    try (Repository3 repository = Repository3.open2(model.getLocation(), null, ConfigScope2.DEFAULT)) {
      for (IdChange change : (List<IdChange>)repository.getRefLog(Ref2.HEAD.getFullName(), true)) {
        // Entries without a new id get no row.
        if (change.getNewId() != null) {
          final TableItem item = new TableItem(table, SWT.NONE);
          item.setText(change.getComment());
          // The entry is stored on the row so getState can hand it back without looking it up
          // again.
          item.setData(change);
        }
      }
    }
    catch (RepoException e) {
      // On failure the rows added before the error stay in the table; the error is only logged.
      LOG.error("Reading the reflog of " + model.getLocation() + " failed", e);
    }
  }

  @NotNull
  ReflogSource getState() {
    final int index = table.getSelectionIndex();
    // With no row selected the index is -1 and the source carries null.
    return new ReflogSource(index >= 0 ? (IdChange)table.getItem(index).getData() : null);
  }

  @NotNull
  @Override
  public Control getControl() {
    return table;
  }
}
