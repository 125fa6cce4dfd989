/*
 * Gives the inner-line action base a label: getLabel uses the owning editor's configured labels
 * object when one is set, and otherwise falls back to a fixed English string.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ApplyInnerLineDifferenceToMiddleAction extends InnerLineActionBase {
  final MergeEditor outer;

  ApplyInnerLineDifferenceToMiddleAction(MergeEditor outer, SourcePane sourcePane, SourcePane targetPane) {
    super(sourcePane, targetPane);
    this.outer = outer;
  }

  @Override
  protected @Nullable String getLabel() {
    return outer.labels != null ? outer.labels.innerDiffToMiddle : "Apply Inner-line Difference to Middle";
  }
}
