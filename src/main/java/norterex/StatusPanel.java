package norterex;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files a commit changed, each with its kind of change; choosing one tells the callback.
 */
final class StatusPanel extends ViewPanel {
  @NotNull private final Table table;
  @Nullable private CommitRef commit;

  StatusPanel(@NotNull Composite parent, @NotNull com.syntevo.norterex.AppContext appContext, @NotNull ViewOptions options,
              @NotNull Supplier<List<GraphCommit>> selection, @NotNull Supplier<GraphLayout> layout, @NotNull ProcessContext processContext,
              @NotNull SelectionCallback callback) {
    table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION);
    table.addListener(SWT.Selection, event -> {
      final int index = table.getSelectionIndex();
      if (commit != null && index >= 0) {
        callback.onSelected(new SelectionEvent(commit, (FilePathSpec)table.getItem(index).getData()));
      }
      fireChanged();
    });
  }

  /**
   * Shows the commit's changed files by path, with their kind of change (A, M, D, R, C).
   */
  void setFiles(@Nullable CommitRef commit, @NotNull Map<FilePathSpec, String> files) {
    this.commit = commit;
    table.removeAll();
    files.forEach((path, change) -> {
      final TableItem item = new TableItem(table, SWT.NONE);
      item.setText(change + " " + path.getPath());
      item.setData(path);
    });
  }

  @NotNull
  @Override
  public Control getControl() {
    return table;
  }
}
