/*
 * A selection action whose convertSelection narrows the incoming state to a pane selection, then
 * to its right-pane counterpart. getLabel prefers the editor's configured text over a fixed
 * English default.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ApplySelectionToRightAction extends SelectionActionBase {
  final MergeEditor outer;

  ApplySelectionToRightAction(MergeEditor outer, SourcePane sourcePane, SourcePane targetPane, String titleSuffix) {
    // The title suffix is passed as the base class's third argument.
    super(sourcePane, targetPane, titleSuffix);
    this.outer = outer;
  }

  protected PaneSelection toRightSelection(PaneSelection sourceSelection) {
    // The source must be a RightSelection; any other PaneSelection throws ClassCastException.
    return ((RightSelection) sourceSelection).getRightSelection();
  }

  @Override
    protected @Nullable String getLabel() {
      return outer.labels != null ? outer.labels.selectionToRight : "Apply Selection to Right";
    }

  @Override
  protected PaneState convertSelection(PaneState selection) {
    return toRightSelection((PaneSelection) selection);
  }
}
