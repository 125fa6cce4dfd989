package norterex;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What My History lists of a repository: its local branches, sorted by name, and the branch each tracks.
 */
public final class RepositoryData {
  public static final RepositoryData EMPTY = new RepositoryData(null, Set.of());

  @Nullable private final PullRequestInfo info;
  @NotNull private final Set<Entry> entries;

  @NotNull
  static RepositoryData create(@NotNull GraphLayout layout, @NotNull PullRequestInfo info) {
    return new RepositoryData(info, new LinkedHashSet<>(info.getEntries()));
  }

  private RepositoryData(@Nullable PullRequestInfo info, @NotNull Set<Entry> entries) {
    this.info = info;
    this.entries = Collections.unmodifiableSet(entries);
  }

  @NotNull
  public Set<Entry> getEntries() {
    return entries;
  }

  /**
   * Orders refs by their names, case-insensitively, ascending or descending.
   */
  public int compare(@NotNull Ref2 first, @NotNull Ref2 second, boolean ascending) {
    return BooleanOrder.applyOrder(BooleanOrder.compareValues(first.getDisplayName(), second.getDisplayName()), ascending);
  }

  /**
   * @return the branch the local branch tracks with the commit it points to, null if it tracks none the repository has
   */
  @Nullable
  public EntryRef getEntryRef(@NotNull Ref2 ref) {
    final Entry entry = info != null ? info.findEntry(ref) : null;
    final Ref2 tracked = entry instanceof FileEntry fileEntry ? fileEntry.getTrackedRef() : null;
    final Entry trackedEntry = tracked != null ? info.findEntry(tracked) : null;
    return trackedEntry != null ? new EntryRef(trackedEntry.getKey().getId(), tracked) : null;
  }
}
