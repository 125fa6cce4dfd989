package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The state of a repository beside its commits: HEAD, the changes of the work tree and the index, the stashes.
 */
public final class RepoStatus {
  @Nullable private final ObjectKey head;
  private final int workingTreeChanges;
  private final boolean indexDirty;
  private final int stashCount;

  RepoStatus(@Nullable ObjectKey head, int workingTreeChanges, boolean indexDirty, int stashCount) {
    this.head = head;
    this.workingTreeChanges = workingTreeChanges;
    this.indexDirty = indexDirty;
    this.stashCount = stashCount;
  }

  @Nullable
  public ObjectKey getHead() {
    return head;
  }

  public int getWorkingTreeChanges() {
    return workingTreeChanges;
  }

  public boolean isIndexDirty() {
    return indexDirty;
  }

  public int getStashCount() {
    return stashCount;
  }

  @Override
  public String toString() {
    return "HEAD " + head + ", " + workingTreeChanges + " work-tree changes" + (indexDirty ? ", index changed" : "") + ", " + stashCount + " stashes";
  }
}
