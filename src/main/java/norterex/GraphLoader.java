package norterex;

import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Told by the model's refreshes that the repository changed: tells the view and the program (the notifier's
 * {@link #REPOSITORY_CHANGED} event).
 */
final class GraphLoader implements RepositoryNotifier {
  static final String REPOSITORY_CHANGED = "repository-changed";

  @NotNull private final RepositoryNotifier callback;
  @NotNull private final Notifier notifier;

  GraphLoader(@NotNull RepositoryNotifier callback, @NotNull RefCache refCache, @NotNull GraphRoots roots, @NotNull GraphRoots filter,
              @NotNull GraphSettings graphSettings, @NotNull Settings settings, @NotNull RepositoryStorage storage, @NotNull GraphFilters filters,
              @NotNull Notifier notifier, @NotNull RepositorySpec credentials, @NotNull Executor scheduler, @NotNull Preferences graphOptions) {
    this.callback = callback;
    this.notifier = notifier;
  }

  @Override
  public void repositoryChanged(@NotNull OperationType operation, @NotNull Path root, @NotNull GraphLayout layout) {
    callback.repositoryChanged(operation, root, layout);
    notifier.fire(REPOSITORY_CHANGED);
  }
}
