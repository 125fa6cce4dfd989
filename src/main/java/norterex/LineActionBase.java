package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the caret's line of the source pane over the target lines it maps to.
 */
abstract class LineActionBase extends PaneAction {

  private final Function mapFunction;

  /**
   * @param mapFunction from a line of the source pane to the {@link PaneState} of the target lines
   */
  LineActionBase(@NotNull SourcePane sourcePane, @NotNull SourcePane targetPane, @NotNull String titleSuffix,
                 @NotNull Function mapFunction) {
    super(sourcePane, targetPane, titleSuffix);
    this.mapFunction = mapFunction;
  }

  @Override
  protected void perform() {
    final int line = sourcePane.getCaretLine();
    final PaneState target = (PaneState)mapFunction.apply(line);
    targetPane.replaceLines(target.startLine(), target.endLine(), sourcePane.getLines(line, line + 1));
  }
}
