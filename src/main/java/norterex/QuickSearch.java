/*
 * Subclasses supply each row's searchable text. install hooks the table's key events to grow the
 * typed string, and search selects through the viewer.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

/**
 * Typing in My History selects the first row whose text contains what was typed; Escape or a pause starts anew.
 */
abstract class QuickSearch {
  private static final long PAUSE = 1500;

  @NotNull private final String title;
  @NotNull private final TableView viewer;
  @NotNull private String typed = "";
  private long lastKey;

  QuickSearch(@NotNull String title, @NotNull TableView viewer) {
    this.title = title;
    this.viewer = viewer;
  }

  @NotNull
  protected abstract String getSearchText(@NotNull HistoryRow row);

  void install() {
    final Table table = viewer.getTable();
    table.addListener(SWT.KeyDown, event -> {
      if (event.character == SWT.ESC) {
        typed = "";
      }
      else if (event.character >= ' ' && (event.stateMask & (SWT.CTRL | SWT.ALT)) == 0) {
        // Key times are in milliseconds: keys at 1000 and 2000 give "ab", but a key at 4000 starts
        // over because the gap exceeds PAUSE.
        typed = (event.time - lastKey > PAUSE ? "" : typed) + event.character;
        lastKey = event.time;
        // A matched key is consumed, so the table's own key handling does not also run; a key with
        // no match passes on.
        event.doit = !search(typed);
      }
    });
  }

  /**
   * @return whether a row matched
   */
  boolean search(@NotNull String text) {
    for (TableItem item : viewer.getTable().getItems()) {
      if (item.getData() instanceof HistoryRow row && getSearchText(row).toLowerCase().contains(text.toLowerCase())) {
        viewer.select(row);
        viewer.getTable().showSelection();
        // Fires Selection by hand, because selecting from code does not notify listeners.
        viewer.getTable().notifyListeners(SWT.Selection, null);
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return title + " search '" + typed + "'";
  }
}
