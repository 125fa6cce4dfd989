/*
 * Receives a count of steps out of a total, and a status text; NONE discards both.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ProgressMonitor {

  ProgressMonitor NONE = new ProgressMonitor() {
    @Override
    public void setProgress(long progress, long total) {
    }

    @Override
    public void setText(@Nullable String text) {
    }
  };

  void setProgress(long progress, long total);

  void setText(@Nullable String text);
}
