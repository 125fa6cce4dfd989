/*
 * An immutable history-table row that stands for one of three things: a commit entry, a branch
 * pair or a pull-request item, each built by its own factory. The constructor stores optional
 * status and stash info and derives a key from whichever source is present, and toString follows
 * the same priority order.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HistoryRow {
   public final Entry id;
   public final BranchPair branchPair;
   @Nullable
   public final EntryRef status;
   public final PullRequestItem change;
   @Nullable
   public final StashInfo stash;
   /**
    * Identity of the row: the change id, else the branch ref, else the entry ref, computed once in
    * the constructor.
    */
   final Object key;

   public static HistoryRow forId(@NotNull Entry id, @Nullable EntryRef status, @Nullable StashInfo stash) {
      return new HistoryRow(id, null, status, null, stash);
   }

   public static HistoryRow forChange(@NotNull PullRequestItem change, @Nullable StashInfo stash) {
      return new HistoryRow(null, null, null, change, stash);
   }

   public static HistoryRow forBranchPair(@NotNull BranchPair branchPair) {
      return new HistoryRow(null, branchPair, null, null, null);
   }

   private HistoryRow(@Nullable Entry changeXor, @Nullable BranchPair branchPair, @Nullable EntryRef status, @Nullable PullRequestItem change, @Nullable StashInfo stash) {
      // Each factory passes exactly one of the three sources, so this XOR check holds; if none is
      // given it evaluates to false and fails.
      Preconditions.checkState(changeXor != null ^ branchPair != null ^ change != null);
      this.id = changeXor;
      this.branchPair = branchPair;
      this.status = status;
      this.change = change;
      this.stash = stash;
      this.key = keyOf(changeXor, branchPair, change);
   }

   @Override
   public String toString() {
      if (this.change != null) {
         return this.change.toString();
      } else {
         return this.branchPair != null ? this.branchPair.branch.toString() : this.id.toString();
      }
   }

   @NotNull
   private static Object keyOf(@Nullable Entry id, @Nullable BranchPair branchPair, @Nullable PullRequestItem change) {
      if (change != null) {
         return change.getId();
      } else if (branchPair != null) {
         return branchPair.branch.getRef();
      } else {
         return Preconditions.checkNotNull(id).getRef();
      }
   }
}
