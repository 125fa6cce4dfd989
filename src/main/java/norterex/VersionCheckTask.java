/*
 * Runnable that asks a ProcessCommand for the version of the executable at the given path, then
 * passes the result to the selector on the UI thread.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Asks the chosen executable for its version and shows it in the selector.
 */
final class VersionCheckTask implements Runnable {

  private final GitExecutableSelector selector;
  private final Path path;

  VersionCheckTask(@NotNull GitExecutableSelector selector, @NotNull Path path) {
    this.selector = selector;
    this.path = path;
  }

  @Override
  public void run() {
    final ProcessCommand command = new ProcessCommand(path, selector.executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
    final String version;
    try {
      version = command.getVersion();
    }
    finally {
      // Runs even when getVersion throws; in that case the exception propagates and showVersion is
      // never called.
      command.dispose();
    }
    ThreadChecker.runInUi(() -> selector.showVersion(version), selector.versionLabel);
  }
}
