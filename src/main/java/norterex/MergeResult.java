/*
 * Merges line lists three ways. Base is diffed against ours and against theirs, and both hunk
 * lists are walked in base order to build chunks holding a mode and a start and length in ours and
 * in theirs. refineConflicts then splits each conflict by diffing its two sides, joinConflicts
 * merges conflicts separated by a short or letterless stretch, and write emits the text. These
 * steps rewrite one shared chunk list in place, in that order. Lines between chunks are always
 * copied from ours.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The text merged from a base and two changed versions as {@code git merge-file} merges it, with conflict markers
 * where both sides change the same or adjacent lines.
 */
public final class MergeResult {
  /**
   * Chunk modes: UNION equals OURS | THEIRS so write can test each side's bit, and SAME marks a
   * conflict whose two sides turned out equal.
   */
  private static final int CONFLICT = 0;
  private static final int OURS = 1;
  private static final int THEIRS = 2;
  private static final int UNION = 3;
  private static final int SAME = 4;

  private final String text;
  private final int conflicts;

  private MergeResult(@NotNull String text, int conflicts) {
    this.text = text;
    this.conflicts = conflicts;
  }

  @NotNull
  public String getText() {
    return text;
  }

  public int getConflicts() {
    return conflicts;
  }

  /**
   * Lines keep their line separators, see {@link LineDiff#splitLines}.
   */
  @NotNull
  public static MergeResult merge(@NotNull List<String> base, @NotNull List<String> ours, @NotNull List<String> theirs,
                                  @NotNull MergeSettings settings, @NotNull MergeOptions options,
                                  @NotNull CancellationCheck canceller) throws OperationCancelledException {
    final List<Hunk> oursChanges = LineDiff.diff(base, ours, canceller);
    final List<Hunk> theirsChanges = LineDiff.diff(base, theirs, canceller);
    // chunk: mode, start and length in ours, start and length in theirs
    final List<int[]> chunks = new ArrayList<>();
    int a = 0;
    int b = 0;
    while (a < oursChanges.size() && b < theirsChanges.size()) {
      final Hunk x = oursChanges.get(a);
      final Hunk y = theirsChanges.get(b);
      // The strict comparison makes a hunk that merely touches the other one fall through to the
      // conflict check, so adjacent changes conflict.
      if (x.beginA() + x.totalA() < y.beginA()) {
        append(chunks, OURS, x.beginB(), x.totalB(), y.beginB() - y.beginA() + x.beginA(), x.totalA());
        a++;
        continue;
      }
      if (y.beginA() + y.totalA() < x.beginA()) {
        append(chunks, THEIRS, x.beginB() - x.beginA() + y.beginA(), y.totalA(), y.beginB(), y.totalB());
        b++;
        continue;
      }
      // Both sides replacing the same base lines with equal text add no chunk; the text is then
      // copied once from ours as unchanged.
      if (x.beginA() != y.beginA() || x.totalA() != y.totalA()
          || !ours.subList(x.beginB(), x.endB() + 1).equals(theirs.subList(y.beginB(), y.endB() + 1))) {
        // Widens both sides to the union of the two base ranges: ours covering base 5..7 and
        // theirs base 3..5 give off 2 and ffo 2, so ours starts 2 lines earlier, theirs ends 2
        // lines later, and each covers base 3..7.
        final int off = x.beginA() - y.beginA();
        final int ffo = off + x.totalA() - y.totalA();
        final int start1 = x.beginB() - Math.max(off, 0);
        final int start2 = y.beginB() + Math.min(off, 0);
        append(chunks, CONFLICT, start1, x.endB() + 1 - start1 - Math.min(ffo, 0),
               start2, y.endB() + 1 - start2 + Math.max(ffo, 0));
      }
      final int endX = x.endA();
      final int endY = y.endA();
      // The hunk ending first in base is finished, and both are when they end together; the other
      // may still reach the next hunk, which append then folds into this conflict.
      if (endX >= endY) {
        b++;
      }
      if (endY >= endX) {
        a++;
      }
    }
    // With theirs exhausted, theirs has no changes past here, so its offset from base is the
    // overall length difference.
    for (; a < oursChanges.size(); a++) {
      final Hunk x = oursChanges.get(a);
      append(chunks, OURS, x.beginB(), x.totalB(), x.beginA() + theirs.size() - base.size(), x.totalA());
    }
    for (; b < theirsChanges.size(); b++) {
      final Hunk y = theirsChanges.get(b);
      append(chunks, THEIRS, y.beginA() + ours.size() - base.size(), y.totalA(), y.beginB(), y.totalB());
    }
    refineConflicts(chunks, ours, theirs, canceller);
    joinConflicts(chunks, ours);
    return write(chunks, base, ours, theirs, settings.getOurLabel(), settings.getTheirLabel(), options);
  }

  /**
   * A chunk starting at or before the last chunk's end on either side extends that chunk instead
   * of being added. Different modes make the joined chunk a conflict.
   */
  private static void append(List<int[]> chunks, int mode, int start1, int length1, int start2, int length2) {
    final int[] last = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
    if (last != null && (start1 <= last[1] + last[2] || start2 <= last[3] + last[4])) {
      if (mode != last[0]) {
        last[0] = CONFLICT;
      }
      last[2] = start1 + length1 - last[1];
      last[4] = start2 + length2 - last[3];
      return;
    }
    chunks.add(new int[]{mode, start1, length1, start2, length2});
  }

  /**
   * A conflict with lines on both sides is diffed side against side. No difference marks it SAME;
   * otherwise it is replaced by one conflict per differing hunk, and i ends on the last inserted
   * one so the loop resumes after them.
   */
  private static void refineConflicts(List<int[]> chunks, List<String> ours, List<String> theirs,
                                      CancellationCheck canceller) throws OperationCancelledException {
    for (int i = 0; i < chunks.size(); i++) {
      final int[] chunk = chunks.get(i);
      if (chunk[0] != CONFLICT || chunk[2] == 0 || chunk[4] == 0) {
        continue;
      }
      final List<Hunk> changes = LineDiff.diff(ours.subList(chunk[1], chunk[1] + chunk[2]),
                                               theirs.subList(chunk[3], chunk[3] + chunk[4]), canceller);
      if (changes.isEmpty()) {
        chunk[0] = SAME;
        continue;
      }
      chunks.remove(i);
      for (Hunk change : changes) {
        chunks.add(i++, new int[]{CONFLICT, chunk[1] + change.beginA(), change.totalA(),
                                  chunk[3] + change.beginB(), change.totalB()});
      }
      i--;
    }
  }

  /**
   * Two consecutive conflicts join when at most 3 ours lines lie between them, or the lines
   * between hold no ASCII letter or digit. After a join i stays put, so the grown chunk is tested
   * with the following one.
   */
  private static void joinConflicts(List<int[]> chunks, List<String> ours) {
    for (int i = 0; i + 1 < chunks.size(); ) {
      final int[] chunk = chunks.get(i);
      final int[] next = chunks.get(i + 1);
      final int begin = chunk[1] + chunk[2];
      if (chunk[0] != CONFLICT || next[0] != CONFLICT
          || next[1] - begin > 3 && ours.subList(begin, next[1]).stream().anyMatch(MergeResult::hasAlnum)) {
        i++;
        continue;
      }
      chunk[2] = next[1] + next[2] - chunk[1];
      chunk[4] = next[3] + next[4] - chunk[3];
      chunks.remove(i + 1);
    }
  }

  private static boolean hasAlnum(String line) {
    return line.chars().anyMatch(c -> c < 128 && Character.isLetterOrDigit(c));
  }

  private static MergeResult write(List<int[]> chunks, List<String> base, List<String> ours,
                                   List<String> theirs, String ourLabel, String theirLabel, MergeOptions options) {
    final StringBuilder text = new StringBuilder();
    int conflicts = 0;
    int next = 0;
    for (int[] chunk : chunks) {
      int mode = chunk[0];
      if (mode == SAME) {
        continue;
      }
      // Under OURS, THEIRS or UNION a conflict takes that side, or both, without markers and is
      // not counted.
      if (mode == CONFLICT && options != MergeOptions.CONFLICT) {
        mode = options == MergeOptions.OURS ? OURS : options == MergeOptions.THEIRS ? THEIRS : UNION;
      }
      copy(text, ours, next, chunk[1], null);
      final String eol = isCrlf(chunk, base, ours, theirs) ? "\r\n" : "\n";
      if (mode == CONFLICT) {
        conflicts++;
        text.append("<<<<<<< ").append(ourLabel).append(eol);
        // A side whose last line has no line end gets one, so the following marker starts its own
        // line.
        copy(text, ours, chunk[1], chunk[1] + chunk[2], eol);
        text.append("=======").append(eol);
        copy(text, theirs, chunk[3], chunk[3] + chunk[4], eol);
        text.append(">>>>>>> ").append(theirLabel).append(eol);
      }
      else {
        if ((mode & OURS) != 0) {
          // In a union ours gets a line end for the same reason, since theirs is appended right
          // after it.
          copy(text, ours, chunk[1], chunk[1] + chunk[2], mode == UNION ? eol : null);
        }
        if ((mode & THEIRS) != 0) {
          copy(text, theirs, chunk[3], chunk[3] + chunk[4], null);
        }
      }
      next = chunk[1] + chunk[2];
    }
    copy(text, ours, next, ours.size(), null);
    return new MergeResult(text.toString(), conflicts);
  }

  private static void copy(StringBuilder text, List<String> lines, int from, int to, String missingEol) {
    for (int i = from; i < to; i++) {
      text.append(lines.get(i));
    }
    if (missingEol != null && to > from && !lines.get(to - 1).endsWith("\n")) {
      text.append(missingEol);
    }
  }

  private static boolean isCrlf(int[] chunk, List<String> base, List<String> ours, List<String> theirs) {
    int crlf = lineEnd(ours, chunk[1] > 0 ? chunk[1] - 1 : 0);
    if (crlf != 0) {
      crlf = lineEnd(theirs, chunk[3] > 0 ? chunk[3] - 1 : 0);
    }
    if (crlf != 0) {
      crlf = lineEnd(base, 0);
    }
    return crlf > 0;
  }

  private static int lineEnd(List<String> lines, int index) {
    // Returns -1 when the index is past the end or the line has no line feed, 1 for CRLF and 0 for
    // a bare LF.
    if (index >= lines.size() || !lines.get(index).endsWith("\n")) {
      return -1;
    }
    return lines.get(index).endsWith("\r\n") ? 1 : 0;
  }
}
