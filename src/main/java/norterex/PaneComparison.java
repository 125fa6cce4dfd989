package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A side pane of the merge editor compared with the middle pane: the hunks of {@link LineDiff} between their lines,
 * computed anew once either text changed, and the lines of each pane marked that differ. In a conflict solver the
 * hunks that touch a conflict of the middle (from {@code <<<<<<<} to {@code >>>>>>>}) are joined to one that spans
 * it, so that the side's lines replace the conflict with its markers.
 */
final class PaneComparison {

  private final SourcePane side;
  private final SourcePane middle;
  private final int mark;
  private final boolean conflicts;
  private String sideText;
  private String middleText;
  private List<Hunk> toMiddle = List.of();
  private List<Hunk> fromMiddle = List.of();

  PaneComparison(@NotNull SourcePane side, @NotNull SourcePane middle, int mark, boolean conflicts) {
    this.side = side;
    this.middle = middle;
    this.mark = mark;
    this.conflicts = conflicts;
  }

  void refresh() {
    final String sideContent = side.getContent();
    final String middleContent = middle.getContent();
    if (sideContent.equals(sideText) && middleContent.equals(middleText)) {
      return;
    }
    sideText = sideContent;
    middleText = middleContent;
    final List<String> sideLines = LineDiff.splitLines(sideContent);
    final List<String> middleLines = LineDiff.splitLines(middleContent);
    toMiddle = diff(sideLines, middleLines);
    if (conflicts) {
      toMiddle = joinConflicts(toMiddle, middleLines);
    }
    fromMiddle = toMiddle.stream().map(hunk -> new Hunk(hunk.tag(), hunk.beginB(), hunk.endB(), hunk.beginA(), hunk.endA())).toList();
    side.lineModel.clear(mark, sideLines.size());
    middle.lineModel.clear(mark, middleLines.size());
    for (Hunk hunk : toMiddle) {
      side.lineModel.mark(mark, hunk.beginA(), hunk.endA() + 1);
      middle.lineModel.mark(mark, hunk.beginB(), hunk.endB() + 1);
    }
  }

  @NotNull
  PaneSelection toMiddle(@NotNull PaneState selection) {
    refresh();
    return new PaneSelection(middle, map(toMiddle, selection.startLine(), false), map(toMiddle, selection.endLine(), true));
  }

  @NotNull
  PaneSelection fromMiddle(@NotNull PaneState selection) {
    refresh();
    return new PaneSelection(side, map(fromMiddle, selection.startLine(), false), map(fromMiddle, selection.endLine(), true));
  }

  @NotNull
  static List<Hunk> diff(@NotNull List<String> linesA, @NotNull List<String> linesB) {
    try {
      return LineDiff.diff(linesA, linesB, CancellationCheck.NONE);
    }
    catch (OperationCancelledException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Maps the boundary before {@code line} of A to B: equal lines map one to one, a line inside a hunk to the line as
   * far into the hunk's B lines. Lines only B has at the boundary stay outside the range the boundary starts or ends.
   */
  private static int map(@NotNull List<Hunk> hunks, int line, boolean end) {
    int delta = 0;
    for (Hunk hunk : hunks) {
      if (line < hunk.beginA() || line == hunk.beginA() && (end || hunk.totalA() > 0)) {
        return line + delta;
      }
      if (line <= hunk.endA()) {
        return hunk.beginB() + Math.min(line - hunk.beginA(), hunk.totalB());
      }
      delta = hunk.endB() - hunk.endA();
    }
    return line + delta;
  }

  @NotNull
  private static List<Hunk> joinConflicts(@NotNull List<Hunk> hunks, @NotNull List<String> middleLines) {
    final List<Hunk> joined = new ArrayList<>(hunks);
    for (int start = 0; start < middleLines.size(); start++) {
      if (!middleLines.get(start).startsWith("<<<<<<< ")) {
        continue;
      }
      int end = start;
      while (end < middleLines.size() && !middleLines.get(end).startsWith(">>>>>>> ")) {
        end++;
      }
      int first = -1;
      int last = -1;
      for (int i = 0; i < joined.size(); i++) {
        if (joined.get(i).beginB() <= end && joined.get(i).endB() >= start) {
          first = first < 0 ? i : first;
          last = i;
        }
      }
      if (first >= 0) {
        final Hunk from = joined.get(first);
        final Hunk to = joined.get(last);
        final Hunk conflict = new Hunk(from.tag(), from.beginA(), to.endA(), Math.min(start, from.beginB()),
                                       Math.max(Math.min(end, middleLines.size() - 1), to.endB()));
        joined.subList(first, last + 1).clear();
        joined.add(first, conflict);
      }
      start = end;
    }
    return joined;
  }
}
