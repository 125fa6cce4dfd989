package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Counts the windows created besides the main window: the program runs until they are closed too.
 */
public final class AppLifecycle {

  private int windows;

  public void windowCreated() {
    ThreadChecker.checkUiThread();
    windows++;
  }

  /**
   * @return whether a window was created and one is still open
   */
  public boolean hasOpenWindows() {
    return windows > 0 && ThreadChecker.getDisplay().getShells().length > 0;
  }
}
