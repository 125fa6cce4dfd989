package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A model refresh queued in the {@link CommandQueue}: resumes the file monitor, refreshes the model for the target
 * with the changes the monitor collected meanwhile, then hands the model to the view in the UI thread. A command
 * cancelled before it runs does nothing.
 */
final class RefreshCommand implements Runnable {
  @NotNull private final GraphModel graphModel;
  @NotNull private final RefreshTarget target;
  @NotNull private final ProcessContext uiContext;
  private volatile boolean cancelled;

  RefreshCommand(@NotNull GraphModel graphModel, @NotNull RefreshTarget target, @NotNull ProcessContext uiContext) {
    this.graphModel = graphModel;
    this.target = target;
    this.uiContext = uiContext;
  }

  void cancel() {
    cancelled = true;
  }

  @Override
  public void run() {
    final RepositoryLocation root = graphModel.getModel().getRoot();
    if (cancelled || root == null) {
      return;
    }
    try {
      final GuiUpdate update = graphModel.refreshAndResumeMonitoring(root, Set.of(), target.files, target.branch, target.viewMode, uiContext);
      if (update != null) {
        ThreadChecker.runInUi(() -> update.apply(uiContext), null);
      }
    }
    catch (RepoException | RuntimeException e) {
      GraphModel.LOG.error("Refreshing " + target + " failed", e);
    }
  }
}
