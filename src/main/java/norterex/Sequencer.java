package norterex;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the submitted work on an executor, one after the other in the order submitted.
 */
final class Sequencer {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.model.sequencer");

  @NotNull private final Executor executor;
  @NotNull private CompletableFuture<Void> last = CompletableFuture.completedFuture(null);

  Sequencer(@NotNull Executor executor) {
    this.executor = executor;
  }

  synchronized void submit(@NotNull Runnable work) {
    last = last.thenRunAsync(work, executor).exceptionally(e -> {
      LOG.error(e);
      return null;
    });
  }
}
