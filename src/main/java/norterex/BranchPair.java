/*
 * Immutable holder pairing a local branch with a file entry; HistoryRow keys such rows by the
 * branch's ref.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class BranchPair {
   public final LocalBranchEntry branch;
   public final FileEntry refBranch;

   public BranchPair(@NotNull LocalBranchEntry branch, @NotNull FileEntry refBranch) {
      this.branch = branch;
      this.refBranch = refBranch;
   }
}
