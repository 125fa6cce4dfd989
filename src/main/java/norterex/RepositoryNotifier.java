package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the parts of the program that show a repository that an operation has changed it.
 */
public interface RepositoryNotifier {
  void repositoryChanged(@NotNull OperationType operation, @NotNull Path root, @NotNull GraphLayout layout);
}
