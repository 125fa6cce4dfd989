package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a local branch with {@code git branch}.
 */
public final class BranchCommand {

  private final ProcessRunner runner;

  BranchCommand(@NotNull ProcessRunner runner) {
    this.runner = runner;
  }

  /**
   * @param start where the branch starts, HEAD if null
   * @param force whether an existing branch of that name is moved to the start
   */
  public void create(@NotNull Ref2 branch, @Nullable RefEntry2 start, boolean force, @NotNull CommandContext context) throws RepoException {
    final ProcessContext2 command = ProcessContext2.of("branch");
    if (force) {
      command.add("--force");
    }
    command.add(branch.getShortName());
    if (start != null) {
      command.add(start.getRef());
    }
    new GitCommand(context, runner).execute(command, ProgressListener.NONE);
  }
}
