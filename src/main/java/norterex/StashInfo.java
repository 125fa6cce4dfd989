/*
 * Keeps a branch's stash entries as an unmodifiable copy and shows their count as text.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The stashes made on a branch.
 */
public final class StashInfo {
  @NotNull private final List<StashEntry> stashes;

  StashInfo(@NotNull List<StashEntry> stashes) {
    this.stashes = List.copyOf(stashes);
  }

  @Override
  public String toString() {
    // Singular only for exactly one: "1 stash", "0 stashes", "3 stashes".
    return stashes.size() == 1 ? "1 stash" : stashes.size() + " stashes";
  }
}
