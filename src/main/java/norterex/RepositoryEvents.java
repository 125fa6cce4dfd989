package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the changes of repositories to a {@link RepositoryNotifier}.
 */
final class RepositoryEvents {
  private RepositoryEvents() {
  }

  static void fireChanged(@NotNull RepositoryNotifier notifier, @NotNull OperationType operation, @NotNull RepositoryHandle repository, @NotNull GraphLayout layout) {
    notifier.repositoryChanged(operation, repository.getRoot(), layout);
  }
}
