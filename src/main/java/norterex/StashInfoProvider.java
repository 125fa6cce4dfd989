package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes of My History's rows: a stash belongs to the branch its message names ("WIP on branch: ..." or
 * "On branch: ...", as git stash writes it).
 */
public final class StashInfoProvider {
  @NotNull private final StashSet stashes;

  StashInfoProvider(@NotNull StashSet stashes) {
    this.stashes = stashes;
  }

  /**
   * @return the stashes made on the entry's branch, null if none
   */
  @Nullable
  public StashInfo getForEntry(@NotNull Entry entry) {
    final List<StashEntry> found = new ArrayList<>();
    for (StashEntry stash : stashes.getEntries()) {
      if (entry.getRef().isBranch() && entry.getRef().getName().equals(branchOf(stash.getCommit().getMessage()))) {
        found.add(stash);
      }
    }
    return found.isEmpty() ? null : new StashInfo(found);
  }

  /**
   * @return the stashes made on the branch of the pull request, null if none
   */
  @Nullable
  public StashInfo getForItem(@NotNull PullRequestItem item) {
    return item.getEntry() != null ? getForEntry(item.getEntry()) : null;
  }

  @Nullable
  static String branchOf(@Nullable String message) {
    if (message == null) {
      return null;
    }
    final String text = message.startsWith("WIP on ") ? message.substring(7) : message.startsWith("On ") ? message.substring(3) : null;
    final int colon = text != null ? text.indexOf(':') : -1;
    return colon > 0 ? text.substring(0, colon) : null;
  }
}
