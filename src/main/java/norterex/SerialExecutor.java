/*
 * Runs submitted tasks one at a time, in the order submitted, on the given executor: submit queues
 * a task and starts a drain only when none is active, and the drain runs tasks until the queue is
 * empty.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the submitted tasks one after the other on the given executor.
 */
public final class SerialExecutor {

  private final Executor executor;
  private final Queue<Runnable> tasks = new ArrayDeque<>();
  private boolean running;

  public SerialExecutor(@NotNull Executor executor) {
    this.executor = executor;
  }

  public synchronized void submit(@NotNull Runnable task) {
    tasks.add(task);
    if (!running) {
      running = true;
      executor.execute(this::drain);
    }
  }

  private void drain() {
    while (true) {
      final Runnable task;
      synchronized (this) {
        task = tasks.poll();
        if (task == null) {
          running = false;
          return;
        }
      }
      try {
        task.run();
      } catch (RuntimeException e) {
        // The task's exception is rethrown, so a new drain is scheduled first; running stays true
        // and the tasks queued after it still run.
        executor.execute(this::drain);
        throw e;
      }
    }
  }
}
