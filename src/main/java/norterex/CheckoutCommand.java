/*
 * Builds a git checkout command line from the chosen ref and option flags, shows the target on the
 * monitor and runs the command.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckoutCommand extends GitCommand {

  public CheckoutCommand(@NotNull CommandContext context, @NotNull ProcessRunner processRunner) {
    super(context, processRunner);
  }

  public void checkout(@NotNull RefEntry2 target, @Nullable String newBranch, boolean force, boolean detach, boolean merge,
                       @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor) throws RepoException {
    ProcessContext2 command = new ProcessContext2("checkout");
    if (force) {
      command.add("--force");
    }
    if (detach) {
      command.add("--detach");
    }
    if (merge) {
      command.add("--merge");
    }
    if (newBranch != null) {
      command.add("-b");
      command.add(newBranch);
    }
    // A local branch checked out without -b is named by its short name, so git switches to that
    // branch; any other target uses its full ref, which git checks out as a detached HEAD or uses
    // as the start point of the new branch.
    command.add(target instanceof Ref2 ref && ref.isBranch() && newBranch == null ? ref.getShortName() : target.getRef());
    command.add("--");
    monitor.setText("Checking out " + target.getDisplayName());
    execute(command, listener);
  }
}
