/*
 * A progress monitor that can also be closed; NONE ignores every call.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface ProgressListener extends ProgressMonitor {

  ProgressListener NONE = new ProgressListener() {
    @Override
    public void close() {
    }

    @Override
    public void setProgress(long progress, long total) {
    }

    @Override
    public void setText(@Nullable String text) {
    }
  };

  void close();
}
