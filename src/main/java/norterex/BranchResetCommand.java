/*
 * Moves a branch ref to a given commit by running git update-ref with a reflog message.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BranchResetCommand extends GitCommand {

  public BranchResetCommand(@NotNull CommandContext context, @NotNull ProcessRunner processRunner) {
    super(context, processRunner);
  }

  public void resetBranch(@NotNull Ref2 branch, @NotNull ObjectKey target, @Nullable String message, @NotNull ProgressListener listener) throws RepoException {
    ProcessContext2 command = new ProcessContext2("update-ref");
    command.add("-m");
    // Without a message, the reflog records "reset: moving to" plus the target id.
    command.add(message != null ? message : "reset: moving to " + target.getName());
    // The full ref name makes update-ref write exactly that ref.
    command.add(branch.getFullName());
    command.add(target.getName());
    execute(command, listener);
  }
}
