/*
 * A progress listener that forwards every call to another listener, but first offers each non-null
 * text to an optional progress monitor. When echoProgress is false, a line the monitor accepts is
 * dropped instead of forwarded. DEFAULT forwards to ProgressListener.NONE and has no monitor.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutputHandler implements ProgressListener {

  public static final OutputHandler DEFAULT = new OutputHandler(ProgressListener.NONE, null);

  private final ProgressListener listener;
  private final ProgressMonitorBase progress;
  private final boolean echoProgress;

  public OutputHandler(@NotNull ProgressListener listener, @Nullable ProgressMonitorBase progress) {
    this(listener, progress, true);
  }

  public OutputHandler(@NotNull ProgressListener listener, @Nullable ProgressMonitorBase progress, boolean echoProgress) {
    this.listener = listener;
    this.progress = progress;
    this.echoProgress = echoProgress;
  }

  @Override
  public void setText(@Nullable String text) {
    // parseLine runs on every non-null text while a monitor is set, even when echoing; null text
    // goes straight to the listener.
    if (text != null && progress != null && progress.parseLine(text) && !echoProgress) {
      return;
    }
    listener.setText(text);
  }

  @Override
  public void setProgress(long progress, long total) {
    listener.setProgress(progress, total);
  }

  @Override
  public void close() {
    listener.close();
  }
}
