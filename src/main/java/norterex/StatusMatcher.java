package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Decides which files of a work-tree scan the model's work-tree state holds: those changed in the index or the work
 * tree, and the untracked and missing ones when the filter shows them. Ignored, skipped and assumed-unchanged files
 * are left out.
 */
final class StatusMatcher {
  private static final Set<FileStatus2> UNCHANGED = Set.of(FileStatus2.UNCHANGED, FileStatus2.AS_INDEX, FileStatus2.IGNORED, FileStatus2.SKIPPED,
                                                           FileStatus2.ASSUMED, FileStatus2.ASSUMED_BUT_MODIFIED);
  private static final Set<FileStatus2> UNTRACKED_MISSING = Set.of(FileStatus2.UNTRACKED, FileStatus2.MISSING, FileStatus2.ADDED_MISSING);

  @NotNull private final StatusFilter filter;

  @NotNull
  static StatusMatcher of(@NotNull StatusFilter filter) {
    return new StatusMatcher(filter);
  }

  private StatusMatcher(@NotNull StatusFilter filter) {
    this.filter = filter;
  }

  boolean matches(@NotNull StatusChange change) {
    final FileStatus2 workTree = change.getFlags().getStatus();
    if (UNTRACKED_MISSING.contains(workTree) && filter.shows(StatusKind.untrackedMissing)) {
      return true;
    }
    return isIndexChange(change) || !UNTRACKED_MISSING.contains(workTree) && isWorkTreeChange(change);
  }

  static boolean isIndexChange(@NotNull StatusChange change) {
    final StatusEntry2 index = change.getIndexStatus();
    return index != null && index.getType() != FileStatus.UNCHANGED;
  }

  /**
   * @return whether the work tree's file differs from the index (untracked and missing files do)
   */
  static boolean isWorkTreeChange(@NotNull StatusChange change) {
    return !UNCHANGED.contains(change.getFlags().getStatus());
  }

  /**
   * @return whether untracked directories are shown
   */
  boolean matchesUntracked() {
    return filter.shows(StatusKind.untrackedMissing);
  }
}
