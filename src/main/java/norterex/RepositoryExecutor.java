/*
 * Runs a MultiSubmoduleTask on its own thread while the progress dialog stays open. When the task
 * finishes, the thread closes the dialog. It then hands the task's continuation, or an error
 * dialog on RepoException, back to the UI thread through ThreadChecker.runLater.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the submodule tasks of a repository in the background while a progress dialog shows.
 */
public final class RepositoryExecutor {

   private final Repository repository;
   private final EventSink eventSink;
   private final ProcessContext context;

   public RepositoryExecutor(@NotNull Repository repository, @NotNull EventSink eventSink, @NotNull ProcessContext context) {
      this.repository = repository;
      this.eventSink = eventSink;
      this.context = context;
   }

   public void execute(@NotNull MultiSubmoduleTask task, @NotNull ProgressDialog dialog) {
      dialog.open();
      final Thread thread = new Thread(() -> {
         try {
            final UiContinuation continuation = task.run(repository, dialog, eventSink, dialog.createMonitor(), LineListener.NONE);
            dialog.close();
            if (continuation != null) {
               // A null continuation means nothing more has to happen on the UI side.
               ThreadChecker.runLater(() -> continuation.apply(context));
            }
         }
         catch (RepoException e) {
            dialog.close();
            ThreadChecker.runLater(() -> Dialogs.showError("submoduleTaskFailed", "Error", e.getMessage(), e.getDetails(), false, context));
         }
      }, "submodules");
      // A daemon thread does not keep the JVM running when the program exits.
      thread.setDaemon(true);
      thread.start();
   }
}
