package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local branch with the branch it tracks and how many commits it is ahead of and behind it.
 */
public final class FileEntry extends LocalBranchEntry {
  @Nullable private final Ref2 trackedRef;
  private final int aheadCount;
  private final int behindCount;

  public FileEntry(@NotNull Ref2 ref, @NotNull ObjectKey commitId, @Nullable Ref2 trackedRef, int aheadCount, int behindCount) {
    super(ref, commitId);
    this.trackedRef = trackedRef;
    this.aheadCount = aheadCount;
    this.behindCount = behindCount;
  }

  @Nullable
  public Ref2 getTrackedRef() {
    return trackedRef;
  }

  public int getAheadCount() {
    return aheadCount;
  }

  public int getBehindCount() {
    return behindCount;
  }
}
