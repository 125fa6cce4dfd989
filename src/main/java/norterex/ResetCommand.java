package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Moves HEAD to another commit, with a reflog message, and resets the index or the work tree to it.
 */
public final class ResetCommand {

  private final ProcessRunner runner;

  ResetCommand(@NotNull ProcessRunner runner) {
    this.runner = runner;
  }

  /**
   * @param index     whether the index is reset (like {@code --mixed})
   * @param workTree  whether the index and the work tree are reset (like {@code --hard})
   * @param branch    whether the branch HEAD is on moves; otherwise HEAD is detached at the target
   * @param recursive whether a work tree reset also resets the submodules
   */
  public void reset(@NotNull RefEntry2 target, boolean index, boolean workTree, boolean branch, boolean recursive, @Nullable String message,
                    @NotNull CommandContext context) throws RepoException {
    final GitCommand git = new GitCommand(context, runner);
    final ProcessContext2 move = ProcessContext2.of("update-ref", "-m", message != null ? message : "reset: moving to " + target.getDisplayName());
    if (!branch) {
      move.add("--no-deref");
    }
    move.add("HEAD");
    move.add(target.getRef() + "^{commit}");
    git.execute(move, ProgressListener.NONE);
    if (index || workTree) {
      final ProcessContext2 reset = ProcessContext2.of("reset", "-q", workTree ? "--hard" : "--mixed");
      if (workTree && recursive) {
        reset.add("--recurse-submodules");
      }
      git.execute(reset, ProgressListener.NONE);
    }
  }
}
