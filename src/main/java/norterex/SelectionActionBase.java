package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the selected lines of the source pane over the target lines they map to.
 */
abstract class SelectionActionBase extends PaneAction {

  SelectionActionBase(@NotNull SourcePane sourcePane, @NotNull SourcePane targetPane, @NotNull String titleSuffix) {
    super(sourcePane, targetPane, titleSuffix);
  }

  /**
   * @return the lines of the target pane the source's selection maps to
   */
  protected abstract PaneState convertSelection(PaneState selection);

  @Override
  protected void perform() {
    final PaneSelection selection = sourcePane.getSelection();
    final PaneState target = convertSelection(selection);
    targetPane.replaceLines(target.startLine(), target.endLine(), sourcePane.getLines(selection.startLine(), selection.endLine()));
  }
}
