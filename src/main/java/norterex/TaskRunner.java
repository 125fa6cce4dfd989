/*
 * Runs jobs on an executor. execute counts the jobs in flight, so listeners hear busy on the first
 * job and idle when the count returns to zero, both posted to the UI thread. submit runs a task
 * under a temporary thread name, without that counting or the cancel checks.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the background work of a repository window. A window's runner skips work once its progress line is canceled or
 * disposed, and tells its busy listeners in the UI thread when work starts and when all is done.
 */
public final class TaskRunner {

  /**
   * A shared runner with no progress line, guard or listeners. Its threads are daemons, so they
   * don't keep the JVM running.
   */
  static final TaskRunner BACKGROUND = new TaskRunner(Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory()));

  private final Executor executor;
  @Nullable private final ProgressLabel progress;
  @Nullable private final ProgressLabel guard;
  @Nullable private final RuntimeContext runtime;
  private final List<BusyListener> busyListeners = new CopyOnWriteArrayList<>();
  private final AtomicInteger running = new AtomicInteger();

  public TaskRunner(@NotNull Executor executor) {
    this(executor, null, null, null);
  }

  public TaskRunner(@NotNull Executor executor, @Nullable ProgressLabel progress, @Nullable ProgressLabel guard, @Nullable RuntimeContext runtime) {
    this.executor = executor;
    this.progress = progress;
    this.guard = guard;
    this.runtime = runtime;
  }

  public void addBusyListener(@NotNull BusyListener listener) {
    busyListeners.add(listener);
  }

  public void dispose() {
    busyListeners.clear();
  }

  public void execute(@NotNull Runnable job) {
    // && binds tighter than ||, so either a canceled progress line or a disposed guard drops the
    // job uncounted.
    if (progress != null && progress.isCanceled() || guard != null && guard.isDisposed()) {
      return;
    }
    // Only the step from 0 to 1 fires busy. With two overlapping jobs, the second sees 1 and stays
    // quiet.
    if (running.getAndIncrement() == 0) {
      fireBusy(true);
    }
    executor.execute(() -> {
      try {
        job.run();
      }
      finally {
        // Decremented in finally, so a job that throws still lets the count reach zero and idle
        // fire.
        if (running.decrementAndGet() == 0) {
          fireBusy(false);
        }
      }
    });
  }

  private void fireBusy(boolean busy) {
    if (busyListeners.isEmpty()) {
      return;
    }
    ThreadChecker.runInUi(() -> {
      // Checked inside the UI callback, since the environment may be disposed between posting and
      // running.
      if (runtime != null && runtime.getEnvironment().isDisposed()) {
        return;
      }
      for (BusyListener listener : busyListeners) {
        if (busy) {
          listener.onBusy();
        }
        else {
          listener.onIdle();
        }
      }
    }, null);
  }

  public void submit(@NotNull BackgroundTask task, @NotNull TaskName name) {
    executor.execute(() -> {
      final Thread thread = Thread.currentThread();
      final String previous = thread.getName();
      thread.setName(name.name());
      try {
        task.run();
      }
      finally {
        // Restores the pooled thread's name, because the thread is reused for later work.
        thread.setName(previous);
      }
    });
  }
}
