/*
 * Splits text into lines and diffs two line lists into hunks. splitLines cuts text after each line
 * feed. diff numbers the lines through LineSequence and lets DiffDivider report matching ranges to
 * a sink, which records each gap between them as a Hunk. DiffEngine then turns those gaps into the
 * returned list.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Compares two lists of lines as {@code git diff} does: the matches found by {@link DiffDivider}, their gaps as
 * {@link Hunk}s made tidy by {@link DiffEngine}.
 */
public final class LineDiff {
  /**
   * Lower bound for the depth handed to DiffDivider; for every input with fewer than about 65,533
   * lines in all, the square root is smaller and this value is used.
   */
  private static final int MIN_DEPTH = 256;

  private LineDiff() {
  }

  @NotNull
  public static List<String> splitLines(@NotNull String text) {
    // Each line keeps its own '\n', so joining the list gives the text back. For "a\nb" the list
    // is ["a\n", "b"], for "a\n" it is ["a\n"], and an empty text gives an empty list.
    final List<String> lines = new ArrayList<>();
    int start = 0;
    while (start < text.length()) {
      final int end = text.indexOf('\n', start);
      final int next = end < 0 ? text.length() : end + 1;
      lines.add(text.substring(start, next));
      start = next;
    }
    return lines;
  }

  @NotNull
  public static List<Hunk> diff(@NotNull List<String> linesA, @NotNull List<String> linesB,
                                @NotNull CancellationCheck canceller) throws OperationCancelledException {
    final LineSequence sequence = new LineSequence(linesA, linesB);
    final List<Hunk> gaps = new ArrayList<>();
    // The first index in A and in B not yet covered by a match or a recorded gap; an array so the
    // lambda can change it.
    final int[] next = {0, 0};
    final EditSink sink = (beginA, endA, beginB, endB) -> {
      if (beginA > next[0] || beginB > next[1]) {
        // Bounds are inclusive: with next at (0, 0), a match beginning at (3, 2) records Hunk(0,
        // 0, 2, 0, 1). A gap may be empty on one side, where its end is one less than its start.
        gaps.add(new Hunk(gaps.size(), next[0], beginA - 1, next[1], beginB - 1));
      }
      next[0] = endA + 1;
      next[1] = endB + 1;
    };
    // For 100,000 lines on each side this gives (int) sqrt(200,003) = 447; smaller inputs get 256.
    final int maxDepth = Math.max(MIN_DEPTH, (int)Math.sqrt(sequence.lengthA() + sequence.lengthB() + 3));
    new DiffDivider(sequence, sink, maxDepth, canceller).run();
    // A match starting just past both ends flushes a trailing gap that no real match would close;
    // its end of length - 1 leaves next at the lengths.
    sink.emit(sequence.lengthA(), sequence.lengthA() - 1, sequence.lengthB(), sequence.lengthB() - 1);
    return new DiffEngine(sequence, RangeOrder.advancesSecondThenFirst, canceller).diff(gaps);
  }
}
