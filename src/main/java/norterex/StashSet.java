/*
 * Indexes stash entries by commit id in a LinkedHashMap that keeps the order of the list it was
 * given. getEntries and getKeys return that order, and get finds one entry by commit id. EMPTY is
 * what StashProvider returns before its stashes are loaded.
 */
package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes of a repository by their commit, the newest first.
 */
final class StashSet {
  static final StashSet EMPTY = new StashSet(List.of());

  private final Map<ObjectKey, StashEntry> entries = new LinkedHashMap<>();

  StashSet(@NotNull List<StashEntry> entries) {
    for (StashEntry entry : entries) {
      // A second entry with the same commit id replaces the first entry's value but keeps the
      // position where that id was first put.
      this.entries.put(entry.getCommit().getId(), entry);
    }
  }

  @NotNull
  Set<ObjectKey> getKeys() {
    return Collections.unmodifiableSet(entries.keySet());
  }

  /**
   * @return the stashes, the newest first
   */
  @NotNull
  List<StashEntry> getEntries() {
    // A snapshot; later changes to the map do not reach it.
    return List.copyOf(entries.values());
  }

  @Nullable
  StashEntry get(@NotNull ObjectKey key) {
    return entries.get(key);
  }
}
