/*
 * Passes each printed line to the UI thread through ThreadChecker.runInUi, with the owner context,
 * and sets it there as the window's status text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the lines in the window's status line.
 */
final class WindowOutputSink implements OutputSink {

  private final BaseWindow window;
  private final ProcessContext owner;

  WindowOutputSink(@NotNull BaseWindow window, @NotNull ProcessContext owner) {
    this.window = window;
    this.owner = owner;
  }

  @Override
  public void println(@NotNull String line) {
    ThreadChecker.runInUi(() -> window.setStatusText(line), owner);
  }
}
