/*
 * Renders a diff as plain text and colors each line by its first characters, remembering the shown
 * path so getState can record it; clear drops both.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The diff of the chosen file: its hunks with the removed lines in red and the added ones in green.
 */
final class FilesPanel extends ViewPanel {
  @NotNull private final StyledText text;
  @NotNull private final ContentCache cache;
  @Nullable private FilePathSpec path;
  private boolean busy;

  FilesPanel(@NotNull Composite area, @NotNull ContentCache cache, @NotNull Preferences preferences) {
    this.cache = cache;
    text = new StyledText(area, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    text.setFont(text.getDisplay().getSystemFont());
  }

  @NotNull
  ContentCache getCache() {
    return cache;
  }

  void setActionGroup(@NotNull List<AbstractAction> actions) {
    actions.forEach(this::addAction);
  }

  void setBusy(boolean busy) {
    this.busy = busy;
  }

  boolean isBusy() {
    return busy;
  }

  /**
   * Shows the diff of the file, scrolled to the line if one is given.
   */
  void showDiff(@NotNull FilePathSpec path, @NotNull String diff, @Nullable Integer line) {
    this.path = path;
    busy = false;
    text.setText(diff);
    final List<StyleRange> ranges = new ArrayList<>();
    // Offsets are character positions in the whole text; each row adds its length plus one for the
    // newline, so "@@ x\n+a" gives a blue range at 0 of length 4 and a green one at 5 of length 2.
    int offset = 0;
    // A limit of -1 keeps trailing empty rows, so every newline is counted in the offsets.
    for (String row : diff.split("\n", -1)) {
      // Header rows starting with +++ or --- are colored too; -1 marks rows left unstyled.
      final int color = row.startsWith("+") ? SWT.COLOR_DARK_GREEN : row.startsWith("-") ? SWT.COLOR_DARK_RED : row.startsWith("@@") ? SWT.COLOR_DARK_BLUE : -1;
      if (color != -1) {
        ranges.add(new StyleRange(offset, row.length(), text.getDisplay().getSystemColor(color), null));
      }
      offset += row.length() + 1;
    }
    text.setStyleRanges(ranges.toArray(new StyleRange[0]));
    if (line != null) {
      // The top index is a zero-based line number of the text.
      text.setTopIndex(line);
    }
    fireChanged();
  }

  void clear() {
    path = null;
    text.setText("");
    fireChanged();
  }

  @NotNull
  FilesState getState() {
    return new FilesState(path);
  }

  @NotNull
  @Override
  public Control getControl() {
    return text;
  }
}
