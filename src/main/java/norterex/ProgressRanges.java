/*
 * Maps a sub-task's progress into the share from..to of a parent scale of 'of' units, reported in
 * thousandths for finer steps.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ProgressRanges {

  private ProgressRanges() {
  }

  @NotNull
  static ProgressMonitor scale(@NotNull ProgressMonitor parent, int from, int to, int of) {
    return new ProgressMonitor() {
      @Override
      public void setProgress(long progress, long total) {
        // With from 20, to 60 and of 100, a child at 1 of 4 gives fraction 0.25 and reports 30000
        // of 100000. Progress beyond the total is capped at 'to', and a total of 0 reports 'from'.
        final double fraction = total > 0 ? Math.min(1.0, (double)progress / total) : 0;
        parent.setProgress(Math.round((from + fraction * (to - from)) * 1000), of * 1000L);
      }

      @Override
      public void setText(@Nullable String text) {
        parent.setText(text);
      }
    };
  }
}
