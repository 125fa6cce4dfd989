/*
 * Serializes refresh commands: at most one runs on the executor at a time, and each run that
 * finishes starts the next waiting one. All queue state is guarded by locking the waiting queue,
 * both on the caller's thread and in the executor task.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs refresh commands one after the other on an executor; cancelling drops the waiting ones and stops the running one.
 */
final class CommandQueue {
  @NotNull private final Executor executor;
  private final Queue<RefreshCommand> waiting = new ArrayDeque<>();
  /**
   * Null exactly when no command has been started or the last one finished with the queue empty;
   * read and written only while holding the lock on waiting.
   */
  @Nullable private RefreshCommand running;

  CommandQueue(@NotNull Executor executor) {
    this.executor = executor;
  }

  void enqueue(@NotNull RefreshCommand command) {
    synchronized (waiting) {
      waiting.add(command);
      // A command is started only when nothing is running; otherwise the finally block of the
      // running command picks it up.
      if (running == null) {
        runNext();
      }
    }
  }

  void cancelAll() {
    synchronized (waiting) {
      waiting.clear();
      if (running != null) {
        // The running command is asked to cancel but stays in running until its run returns and
        // runNext replaces it.
        running.cancel();
      }
    }
  }

  private void runNext() {
    // When the queue is empty, poll returns null and running is cleared, so the next enqueue
    // starts right away.
    running = waiting.poll();
    final RefreshCommand command = running;
    if (command == null) {
      return;
    }
    executor.execute(() -> {
      try {
        command.run();
      }
      finally {
        // Running from finally keeps the queue moving even when a command throws; the lock is
        // taken because this runs on the executor's thread.
        synchronized (waiting) {
          runNext();
        }
      }
    });
  }
}
