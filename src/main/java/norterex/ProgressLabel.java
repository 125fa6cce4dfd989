package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A progress line the window's tasks report to; it stands for the tasks' cancellation too.
 */
class ProgressLabel implements ProgressMonitor {
  @NotNull private final ProgressMonitor monitor;
  private volatile boolean canceled;

  ProgressLabel(@NotNull ProgressMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void setProgress(long progress, long total) {
    monitor.setProgress(progress, total);
  }

  @Override
  public void setText(@Nullable String text) {
    monitor.setText(text);
  }

  /**
   * The work is done: the line is cleared.
   */
  public void finish() {
    monitor.setText(null);
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public boolean isDisposed() {
    return false;
  }
}
