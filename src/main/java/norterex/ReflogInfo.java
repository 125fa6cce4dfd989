/*
 * Counts HEAD's reflog entries in one pass. An entry whose new id is present in the repository
 * counts as processed. Any other entry counts as skipped, including one with no new id. The two
 * counts are fixed when the object is created and are read through the getters.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * How many entries of HEAD's reflog point to commits the repository has, and how many were left out.
 */
final class ReflogInfo {
  private final int processedCount;
  private final int skippedCount;

  @NotNull
  static ReflogInfo create(@NotNull GraphBuildInfo info, @NotNull Repository3 repository) {
    int processed = 0;
    int skipped = 0;
    for (IdChange change : (List<IdChange>)repository.getRefLog(Ref2.HEAD.getFullName(), true)) {
      // The null check runs first, so containsObject is only asked about ids that exist.
      if (change.getNewId() != null && repository.containsObject(change.getNewId())) {
        processed++;
      }
      else {
        skipped++;
      }
    }
    return new ReflogInfo(processed, skipped);
  }

  private ReflogInfo(int processedCount, int skippedCount) {
    this.processedCount = processedCount;
    this.skippedCount = skippedCount;
  }

  int getProcessedCount() {
    return processedCount;
  }

  int getSkippedCount() {
    return skippedCount;
  }
}
