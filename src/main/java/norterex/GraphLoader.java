/*
 * Passes each repository-change notice straight on to the callback it was built with, unchanged.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Told by the model's refreshes that the repository changed: tells the view.
 */
final class GraphLoader implements RepositoryNotifier {
  /**
   * The sole receiver of forwarded notices, fixed for the object's lifetime.
   */
  @NotNull private final RepositoryNotifier callback;

  GraphLoader(@NotNull RepositoryNotifier callback, @NotNull RefCache refCache, @NotNull GraphRoots roots, @NotNull GraphRoots filter,
              @NotNull GraphSettings graphSettings, @NotNull Settings settings, @NotNull RepositoryStorage storage, @NotNull GraphFilters filters,
              @NotNull Notifier notifier, @NotNull RepositorySpec credentials, @NotNull Executor scheduler, @NotNull Preferences graphOptions) {
    this.callback = callback;
  }

  @Override
  public void repositoryChanged(@NotNull OperationType operation, @NotNull Path root, @NotNull GraphLayout layout) {
    // Called on the notifier's own thread; no thread switch happens here, so the callback must
    // handle that itself.
    callback.repositoryChanged(operation, root, layout);
  }
}
