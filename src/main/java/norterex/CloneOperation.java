package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs the clone of the view's repository in the background; afterwards the clone's listener is told and the view shows
 * the repository.
 */
final class CloneOperation extends InitOperation implements CloneTask {
  CloneOperation(@NotNull RepoViewModel model, @NotNull RepoMode mode, @NotNull Runnable task, @NotNull RepoViewModel view) {
    super(model, mode, task, view);
  }

  @Override
  void done() {
    if (model.cloneSupport != null) {
      model.cloneSupport.finished();
    }
    super.done();
  }
}
