package norterex;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the background work of a repository window.
 */
public final class TaskRunner {

  static final TaskRunner BACKGROUND = new TaskRunner(Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory()));

  private final Executor executor;

  public TaskRunner(@NotNull Executor executor) {
    this.executor = executor;
  }

  public void execute(@NotNull Runnable job) {
    executor.execute(job);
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
        thread.setName(previous);
      }
    });
  }
}
