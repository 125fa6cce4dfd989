package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the changes of repositories to a {@link Notifier}.
 */
final class RepositoryEvents {
  private RepositoryEvents() {
  }

  static void fireChanged(@NotNull Notifier notifier, @NotNull OperationType operation, @NotNull RepositoryHandle repository, @NotNull GraphLayout layout) {
    notifier.repositoryChanged(operation, repository.getRoot(), layout);
  }
}
