/*
 * Holds a fixed snapshot of the rows picked in My History, grouped by kind, and answers which
 * branch an action should work on. The constructor copies every list, so later changes to the
 * caller's lists do not reach the snapshot. The tracked-branch flag is kept only for toString
 * here.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows selected in My History: a stash, local branches, other branches and pull requests.
 */
public final class HistorySelection implements NodeState {
  @Nullable private final StashEntry stash;
  @NotNull private final List<FileEntry> localBranches;
  @NotNull private final List<LocalBranchEntry> branches;
  @NotNull private final List<Entry> others;
  @NotNull private final List<PullRequestItem> pullRequests;
  private final boolean trackedBranchSelected;

  public HistorySelection(@Nullable StashEntry stash, @NotNull List<FileEntry> localBranches, @NotNull List<LocalBranchEntry> branches,
                          @NotNull List<Entry> others, @NotNull List<PullRequestItem> pullRequests, boolean trackedBranchSelected) {
    this.stash = stash;
    // List.copyOf returns an unmodifiable copy and throws NullPointerException for a null list or
    // a null element, so none of the four lists may contain null.
    this.localBranches = List.copyOf(localBranches);
    this.branches = List.copyOf(branches);
    this.others = List.copyOf(others);
    this.pullRequests = List.copyOf(pullRequests);
    this.trackedBranchSelected = trackedBranchSelected;
  }

  /**
   * @return the first branch selected, a local one before the others
   */
  @Nullable
  public Entry getBranch() {
    // Local branches win over the others. Entries in others and pullRequests never count. With
    // localBranches [a, b] and branches [c] this returns a. With both lists empty it returns null,
    // even when others holds entries.
    return !localBranches.isEmpty() ? localBranches.get(0) : !branches.isEmpty() ? branches.get(0) : null;
  }

  @Override
  public String toString() {
    return "stash " + stash + ", branches " + localBranches + " " + branches + " " + others + ", pull requests " + pullRequests
           + (trackedBranchSelected ? ", a tracked branch" : "");
  }
}
