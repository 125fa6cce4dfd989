package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the left and right panes of the merge editor at the lines the diff maps the middle's visible lines to.
 */
final class ScrollSync {

  private final MergeEditor editor;
  private int visibleStart;
  private int visibleEnd;

  ScrollSync(@NotNull MergeEditor editor) {
    this.editor = editor;
  }

  /**
   * Takes the middle's visible lines from the area of its pane that shows text.
   */
  void applyScroll(int top, int height) {
    visibleStart = editor.middlePane.getLineAt(top);
    visibleEnd = editor.middlePane.getLineAt(top + Math.max(height, 1) - 1) + 1;
  }

  /**
   * Scrolls the left and right panes to the lines mapped from the middle's visible lines.
   */
  void syncScroll(int top, int height) {
    final PaneSelection visible = new PaneSelection(editor.middlePane, visibleStart, visibleEnd);
    for (SourcePane side : new SourcePane[]{editor.leftPane, editor.rightPane}) {
      side.setTopLine(editor.map(visible, side).startLine());
    }
  }

  void scrollTo(int line) {
    editor.middlePane.setTopLine(line);
    editor.syncPanes();
  }
}
