/*
 * Runs git merge --ff-only with the target's full ref name, so git refuses rather than create a
 * merge commit.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class FastForwardCommand extends GitCommand {

  public FastForwardCommand(@NotNull CommandContext context, @NotNull ProcessRunner processRunner) {
    super(context, processRunner);
  }

  public void apply(@NotNull Ref2 target, @NotNull ProgressListener listener) throws RepoException {
    execute(ProcessContext2.of("merge", "--ff-only", target.getFullName()), listener);
  }
}
