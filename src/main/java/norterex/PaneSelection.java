package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Selected lines of a pane of the merge editor, which knows the lines they map to in the other panes.
 */
record PaneSelection(@NotNull SourcePane pane, int startLine, int endLine) implements PaneState, MiddleSelection, RightSelection {

  @NotNull
  @Override
  public PaneSelection getMiddleSelection() {
    return pane.editor.map(this, pane.editor.middlePane);
  }

  @NotNull
  @Override
  public PaneSelection getRightSelection() {
    return pane.editor.map(this, pane.editor.rightPane);
  }
}
