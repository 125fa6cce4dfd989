package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes of a repository as the refs/stash reflog lists them; their commits are read when a graph shows them.
 */
final class StashProvider {
  private static final String STASH = "refs/stash";

  @NotNull private final List<ObjectKey> ids;
  @Nullable private volatile StashSet stashes;

  /**
   * @return the stashes of the repository, the previous provider while the stash list is the same
   */
  @NotNull
  static StashProvider read(@NotNull Repository3 repository, @Nullable StashProvider previous) {
    final List<ObjectKey> ids = new ArrayList<>();
    for (IdChange change : (List<IdChange>)repository.getRefLog(STASH, false)) {
      if (change.getNewId() != null) {
        ids.add(change.getNewId());
      }
    }
    return previous != null && previous.ids.equals(ids) ? previous : new StashProvider(ids);
  }

  private StashProvider(@NotNull List<ObjectKey> ids) {
    this.ids = ids;
  }

  /**
   * Reads the stashes' commits unless read already; a stash whose commit is gone is left out.
   */
  void load(@NotNull Repository3 repository) throws RepoException {
    if (stashes != null) {
      return;
    }
    final List<StashEntry> entries = new ArrayList<>();
    for (ObjectKey id : ids) {
      if (repository.containsObject(id)) {
        entries.add(new StashEntry(repository.getObject(id)));
      }
    }
    stashes = new StashSet(entries);
  }

  /**
   * @return the stashes read, none before {@link #load}
   */
  @NotNull
  StashSet getStashes() {
    final StashSet loaded = stashes;
    return loaded != null ? loaded : StashSet.EMPTY;
  }

  int getCount() {
    return ids.size();
  }
}
