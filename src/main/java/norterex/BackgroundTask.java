package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BackgroundTask {

  protected static final Logger logger = LoggerFactory.getLogger("norterex.task");

  @Nullable
  private final TaskOwner owner;

  protected BackgroundTask() {
    this(null);
  }

  protected BackgroundTask(@Nullable TaskOwner owner) {
    this.owner = owner;
  }

  /**
   * Starts the task from the UI thread on a thread of its own.
   */
  protected void perform() {
    final Thread thread = new Thread(this::run, getClass().getSimpleName());
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Runs {@link #execute} in the current, background thread, then its continuation on the UI thread.
   */
  final void run() {
    final ProcessContext context = Preconditions.checkNotNull(owner).getProcessContext();
    try {
      final UiContinuation continuation = execute(ProgressMonitor.NONE, LineListener.NONE, context);
      if (continuation != null) {
        ThreadChecker.runLater(() -> continuation.apply(context));
      }
    }
    catch (RepoException e) {
      logger.error(e.getMessage(), e);
      ThreadChecker.runLater(() -> Dialogs.showError("backgroundTaskFailed", "Error", e.getMessage(), e.getDetails(), false, context));
    }
  }

  /**
   * @return what to do on the UI thread afterwards, if anything
   */
  @Nullable
  protected UiContinuation execute(@NotNull ProgressMonitor monitor, @NotNull LineListener listener, @NotNull ProcessContext context) throws RepoException {
    return null;
  }
}
