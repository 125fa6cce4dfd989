package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * What the view does when a refresh found the repository changed: it shows the chosen file's diff again.
 */
final class GraphSourceCallback implements RepositoryNotifier {
  @NotNull private final RepoViewModel model;

  GraphSourceCallback(@NotNull RepoViewModel model) {
    this.model = model;
  }

  @Override
  public void repositoryChanged(@NotNull OperationType operation, @NotNull Path root, @NotNull GraphLayout layout) {
    ThreadChecker.runInUi(() -> {
      if (model.active && !model.disposed) {
        model.syncer.refresh();
      }
    }, null);
  }
}
