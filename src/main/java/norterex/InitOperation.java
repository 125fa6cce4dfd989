package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the creation of the view's repository in the background; afterwards, in the UI thread, the view leaves its mode
 * and loads the repository if it is active.
 */
class InitOperation implements InitTask {
  @NotNull final RepoViewModel model;
  @NotNull final RepoMode mode;
  @NotNull final Runnable task;

  InitOperation(@NotNull RepoViewModel model, @NotNull RepoMode mode, @NotNull Runnable task, @NotNull RepoViewModel view) {
    this.model = model;
    this.mode = mode;
    this.task = task;
  }

  @Override
  public void start() {
    TaskRunner.BACKGROUND.execute(() -> {
      task.run();
      ThreadChecker.runInUi(this::done, null);
    });
  }

  void done() {
    if (model.disposed || model.mode != mode) {
      return;
    }
    model.mode = null;
    if (model.active) {
      model.setActive(false);
      model.setActive(true);
    }
  }
}
