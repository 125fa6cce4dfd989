package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Copies the difference within the caret's line, at the caret, over the line it maps to: the line diff over the
 * characters of the two lines.
 */
abstract class InnerLineActionBase extends PaneAction {

  InnerLineActionBase(@NotNull SourcePane sourcePane, @NotNull SourcePane targetPane) {
    super(sourcePane, targetPane, "");
  }

  @Override
  protected void perform() {
    final int line = sourcePane.getCaretLine();
    final PaneState target = sourcePane.editor.map(new PaneSelection(sourcePane, line, line + 1), targetPane);
    if (target.endLine() - target.startLine() != 1) {
      return;
    }
    final String source = String.join("", sourcePane.getLines(line, line + 1));
    final String mapped = String.join("", targetPane.getLines(target.startLine(), target.endLine()));
    final int column = sourcePane.getCaretColumn();
    for (Hunk hunk : PaneComparison.diff(characters(source), characters(mapped))) {
      if (hunk.beginA() <= column && column <= hunk.endA() + 1) {
        targetPane.replaceText(target.startLine(), hunk.beginB(), hunk.endB() + 1, source.substring(hunk.beginA(), hunk.endA() + 1));
        return;
      }
    }
  }

  @NotNull
  private static List<String> characters(@NotNull String line) {
    return line.chars().mapToObj(c -> String.valueOf((char)c)).toList();
  }
}
