/*
 * Base for graph-column comparators that holds a CommitSource and can wrap cell painters with a
 * badge; its three-argument compare is final and throws every time, so it never yields an
 * ordering.
 */
package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractGraphComparator extends ColumnComparator {
   protected final CommitSource context;

   protected AbstractGraphComparator(@NotNull CommitSource context) {
      super("");
      this.context = context;
   }

   @Override
   public final int compare(@NotNull Object x, @NotNull Object y, boolean duplicatesAllowed) {
      throw new IllegalTimestampException();
   }

   /**
    * Returns the delegate unchanged unless the badge feature flag is on and the status has a
    * badge; only then does a DecoratedPainter draw both.
    */
   protected CellPainter decorate(CellPainter delegate, EntryRef status, int cellHeight, Display display) {
      if (FeatureFlags.isBadgeEnabled() && Entry.hasBadge(status)) {
         BadgePainter stashBadge = new BadgePainter(true, cellHeight, display);
         return new DecoratedPainter(this, delegate, stashBadge);
      } else {
         return delegate;
      }
   }
}
