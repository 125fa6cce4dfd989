/*
 * A progress monitor that can also say whether the work it follows has been stopped; NONE is never
 * stopped and ignores progress and text.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface LineListener extends ProgressMonitor {

  /**
   * For callers that need a listener but report nowhere.
   */
  LineListener NONE = new LineListener() {
    @Override
    public boolean isStopped() {
      return false;
    }

    @Override
    public void setProgress(long progress, long total) {
    }

    @Override
    public void setText(@Nullable String text) {
    }
  };

  /**
   * ListenerException.check throws once this returns true.
   */
  boolean isStopped();
}
