package norterex;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

/**
 * Opens a link in the user's browser.
 */
public interface BrowserLauncher {

  BrowserLauncher DEFAULT = Program::launch;

  /**
   * @return whether a browser could be started
   */
  boolean open(@NotNull String url);
}
