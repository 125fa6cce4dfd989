/*
 * Paints a delegate cell followed by a badge with a fixed 4-unit gap between them, and reports the
 * combined width and the taller of the two heights.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;

class DecoratedPainter implements CellPainter {
   final CellPainter delegate;
   final BadgePainter badge;
   final AbstractGraphComparator owner;

   DecoratedPainter(AbstractGraphComparator owner, CellPainter delegate, BadgePainter badge) {
      this.owner = owner;
      this.delegate = delegate;
      this.badge = badge;
   }

   @Override
   public void paint(int x, int y, int cellHeight, @NotNull GC gc) {
      this.delegate.paint(x, y, cellHeight, gc);
      // The badge starts after the delegate plus the gap: a delegate 20 wide painted at x=10 puts
      // the badge at x=34.
      x += this.delegate.getWidth() + 4;
      ((BadgePainterBase)this.badge).paint(x, y, cellHeight, gc);
   }

   @Override
   public int getWidth() {
      // Must match the layout in paint: a delegate 20 wide and a badge 10 wide give 34.
      return this.delegate.getWidth() + 4 + this.badge.getWidth();
   }

   @Override
   public int getHeight() {
      return Math.max(this.delegate.getHeight(), this.badge.getHeight());
   }
}
