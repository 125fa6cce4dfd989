/*
 * Adds a label to the line action base. getLabel reads lineToRight from the owning editor's labels
 * when that object exists, and otherwise returns a fixed English default.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

class ApplyLineToRightAction extends LineActionBase {
  final MergeEditor outer;

  ApplyLineToRightAction(MergeEditor outer, SourcePane sourcePane, SourcePane targetPane, String titleSuffix,
                         Function mapFunction) {
    // The title suffix and the untyped map function go to the base class unchanged.
    super(sourcePane, targetPane, titleSuffix, mapFunction);
    this.outer = outer;
  }

  @Override
  protected @Nullable String getLabel() {
    return outer.labels != null ? outer.labels.lineToRight : "Apply Line to Right";
  }
}
