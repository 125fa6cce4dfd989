/*
 * Event listener that ignores repository, file and status events apart from rejecting null
 * arguments. It reports cancellation by asking the wrapped LineListener whether it has stopped.
 * The no-argument constructor wraps LineListener.NONE, which is how GitEventListener.NO_OP is
 * built.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class DefaultEventListener implements GitEventListener {
  private final LineListener listener;

  DefaultEventListener() {
    this(LineListener.NONE);
  }

  DefaultEventListener(LineListener listener) {
    this.listener = listener;
  }

  public void onRepositoryChanged(@NotNull StatusChange change) {
    if (change == null) {
      $$$reportNull$$$0(0);
    }

  }

  public void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode context) {
    if (change == null) {
      $$$reportNull$$$0(1);
    }

    if (context == null) {
      $$$reportNull$$$0(2);
    }

  }

  public void onStatusUpdated(@NotNull StatusNote update) {
    if (update == null) {
      $$$reportNull$$$0(3);
    }

  }

  public boolean isCancelled() {
    return listener.isStopped();
  }

  /**
   * The message names argument 1 for index 2 and argument 0 for any other index.
   */
  private static void $$$reportNull$$$0(int index) {
    Object[] args = new Object[1];
    switch (index) {
      case 2:
        args[0] = "1";
        break;
      default:
        args[0] = "0";
    }

    String message = String.format("Argument %s for @NotNull parameter must not be null", args);
    throw new IllegalArgumentException(message);
  }
}
