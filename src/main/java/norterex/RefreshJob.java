package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A model refresh the user asked for, run by the window's task runner outside the command queue: resumes the file
 * monitor, refreshes the model for the target with the changes the monitor collected meanwhile and hands the model to
 * the view in the UI thread.
 */
final class RefreshJob implements Runnable {
  @NotNull private final GraphModel graphModel;
  @NotNull private final Dispatcher dispatcher;
  @NotNull private final RefreshTarget target;

  RefreshJob(@NotNull GraphModel graphModel, @NotNull Dispatcher dispatcher, @NotNull RefreshTarget target) {
    this.graphModel = graphModel;
    this.dispatcher = dispatcher;
    this.target = target;
  }

  @Override
  public void run() {
    final RepositoryLocation root = graphModel.getModel().getRoot();
    if (root == null) {
      return;
    }
    final ProcessContext context = dispatcher.getUiContext();
    try {
      final GuiUpdate update = graphModel.refreshAndResumeMonitoring(root, Set.of(), target.files, target.branch, target.viewMode, context);
      if (update != null) {
        ThreadChecker.runInUi(() -> update.apply(context), null);
      }
    }
    catch (RepoException | RuntimeException e) {
      GraphModel.LOG.error("Refreshing " + target + " failed", e);
    }
  }
}
