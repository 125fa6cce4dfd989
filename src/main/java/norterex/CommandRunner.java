/*
 * Gives commands access to a repository, and builds runnables that check for a clean work tree,
 * set the progress text, then hand the repository and a new OperationContext to an operation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Runs commands on a repository.
 */
public class CommandRunner {

  private final Repository repository;

  public CommandRunner(@NotNull Repository repository) {
    this.repository = repository;
  }

  @NotNull
  public Repository getRepository() {
    return repository;
  }

  /**
   * @param requireClean whether a work tree with local changes refuses the command
   */
  @NotNull
  public static ThrowingRunnable create(@NotNull String title, @NotNull Repository repository, @NotNull CommandContext context, boolean ask,
                                        boolean requireClean, @NotNull ProgressMonitor monitor, @NotNull CommandOptions options,
                                        @NotNull CommandCallbacks callbacks, @NotNull Operation operation) {
    return () -> {
      // The clean check runs when the runnable runs, not when it is created, so it sees the work
      // tree as it is at that moment.
      if (requireClean && !repository.getWorkingTree().isClean(false, EolFixScope.NONE)) {
        throw new RepoException(title + ": the working tree has local changes.", "Commit or stash them first.");
      }
      monitor.setText(title);
      // The operation always gets Answer.no and a fresh OperationContext for the repository.
      operation.run(Answer.no, repository, new OperationContext(repository), monitor);
    };
  }

  public interface Operation {
    void run(@NotNull Answer answer, @NotNull Repository repository, @NotNull OperationContext context, @NotNull ProgressMonitor monitor)
      throws RepoException;
  }
}
