package norterex;

import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * Guards the access to an open repository: once released (closed), every access fails.
 */
public final class ThreadGuard implements Action {

  @NotNull
  private final Path gitDir;
  @NotNull
  private final Thread owner;
  private volatile boolean released;

  public ThreadGuard(@NotNull Path gitDir, @NotNull Thread owner) {
    this.gitDir = gitDir;
    this.owner = owner;
  }

  /**
   * Fails if called on the UI thread: repositories are read in the background.
   */
  public static void check() {
    if (Display.getCurrent() != null) {
      throw new IllegalStateException("Repository access on the UI thread");
    }
  }

  @Override
  public void run() {
    if (released) {
      throw new IllegalStateException("Repository " + gitDir + " (opened in thread '" + owner.getName() + "') has already been closed");
    }
  }

  public void release() {
    run();
    released = true;
  }
}
