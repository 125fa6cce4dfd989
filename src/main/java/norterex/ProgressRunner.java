/*
 * Runs a verifier's task on an executor while a dialog waits, then performs the resulting action
 * back in the UI thread. Calls to the instance run method made before activate are queued, and
 * later calls start at once. Each start step shows the title and message in the dialog header and
 * disables OK during the background work. It re-enables OK just before performing the action with
 * the dialog's process context.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a verification in the background while the dialog waits, then performs its result in the UI thread.
 */
final class ProgressRunner {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.progress");

    private final BaseDialog dialog;
    private final Executor executor;
    private final List<Runnable> pending = new ArrayList<>();
    private boolean active;

    ProgressRunner(@NotNull BaseDialog dialog, boolean cancelable, boolean closeOnSuccess, @NotNull Executor executor) {
        this.dialog = dialog;
        this.executor = executor;
    }

    /**
   * Runs the task on the executor; its continuation comes back to the UI thread.
   */
  static void run(@NotNull BackgroundTask task, @NotNull Executor executor, @NotNull String title, boolean cancelable, boolean closeOnSuccess, @NotNull ProcessContext context) {
    LOG.debug(title);
    executor.execute(task::run);
  }

  /**
   * Queued start steps run in the order they were added, and the queue is then emptied so none
   * runs twice.
   */
  void activate() {
        active = true;
        pending.forEach(Runnable::run);
        pending.clear();
    }

    void run(@NotNull String title, @NotNull String message, @NotNull AbstractVerifier task) {
        final Runnable start = () -> {
            dialog.getHeader().setMessage(title + "\n" + message);
            dialog.getOkButton().setEnabled(false);
            // The context is read on the UI thread before handing off, so the background work and
            // the later action share the same context.
            final ProcessContext context = dialog.getProcessContext();
            executor.execute(() -> {
                final ContextAction action = task.createVerifyAction(ProgressMonitor.NONE, LineListener.NONE, context);
                // Back on the UI thread, OK is enabled again before the action runs, so the dialog
                // is usable whatever the action does.
                ThreadChecker.runInUi(() -> {
                    dialog.getOkButton().setEnabled(true);
                    action.perform(context);
                }, dialog);
            });
        };
        if (active) {
            start.run();
        }
        else {
            pending.add(start);
        }
    }
}
