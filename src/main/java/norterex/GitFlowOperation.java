package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A Git-Flow operation, run on the repository of the given context.
 */
public interface GitFlowOperation {
  void runOperation(@NotNull OperationContext context, @NotNull ProgressMonitor monitor) throws RepoException;
}
