/*
 * A selection action whose convertSelection narrows the incoming state to a pane selection, then
 * to its middle-pane counterpart. getLabel prefers the editor's configured text.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ApplySelectionToMiddleAction extends SelectionActionBase {
  final MergeEditor outer;

  ApplySelectionToMiddleAction(MergeEditor outer, SourcePane sourcePane, SourcePane targetPane, String label) {
    super(sourcePane, targetPane, label);
    this.outer = outer;
  }

  /**
   * The source must be a MiddleSelection; any other PaneSelection throws ClassCastException here.
   */
  protected PaneSelection toMiddleSelection(PaneSelection sourceSelection) {
    return ((MiddleSelection) sourceSelection).getMiddleSelection();
  }

  @Override
  protected @Nullable String getLabel() {
    return outer.labels != null ? outer.labels.selectionToMiddle : "Apply Selection to Middle";
  }

  @Override
  protected PaneState convertSelection(PaneState selection) {
    // A state that is not a PaneSelection fails this cast before toMiddleSelection runs.
    return toMiddleSelection((PaneSelection) selection);
  }
}
