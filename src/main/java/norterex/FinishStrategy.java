package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What an operation may do on its own when a branch and its tracked branch have diverged.
 */
public enum FinishStrategy {
  NONE(false, false, false),
  FAST_FORWARD(true, false, false),
  REBASE(true, true, true);

  private final boolean fastForward;
  private final boolean merge;
  private final boolean rebase;

  FinishStrategy(boolean fastForward, boolean merge, boolean rebase) {
    this.fastForward = fastForward;
    this.merge = merge;
    this.rebase = rebase;
  }

  public boolean canFastForward(@NotNull Ref2 branch, @NotNull Ref2 trackedBranch) {
    return fastForward;
  }

  public boolean canMerge(@NotNull Ref2 branch, @NotNull Ref2 trackedBranch) {
    return merge;
  }

  public boolean canRebase(@NotNull Ref2 branch, @NotNull Ref2 trackedBranch) {
    return rebase;
  }
}
