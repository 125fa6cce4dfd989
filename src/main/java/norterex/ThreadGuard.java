/*
 * Checks access to a repository and fails once the repository has been released, naming its git
 * directory and the thread that opened it.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Guards the access to an open repository: once released (closed), every access fails.
 */
public final class ThreadGuard implements Action {

  @NotNull
  private final Path gitDir;
  @NotNull
  private final Thread owner;
  /**
   * Volatile, so a release in one thread is seen by checks in other threads.
   */
  private volatile boolean released;

  public ThreadGuard(@NotNull Path gitDir, @NotNull Thread owner) {
    this.gitDir = gitDir;
    this.owner = owner;
  }

  @Override
  public void run() {
    if (released) {
      throw new IllegalStateException("Repository " + gitDir + " (opened in thread '" + owner.getName() + "') has already been closed");
    }
  }

  public void release() {
    // Checking first makes a second release throw as well.
    run();
    released = true;
  }
}
