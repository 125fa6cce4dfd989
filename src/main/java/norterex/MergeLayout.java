/*
 * Places the composite's children in one row, each as tall as the client area. Preferred-size
 * widths go to children whose layout data is PaneLayout.FIXED, and whatever width is left is split
 * among the others. Pane content changes reach the LayoutListener at once as CHANGED. A layout
 * whose client area differs from the previous one posts RESIZED to the display queue instead.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.jetbrains.annotations.NotNull;

/**
 * Lays out the panes of the merge editor side by side: a {@link PaneLayout#FIXED} pane at its preferred width, the
 * {@link PaneLayout#FILL} panes sharing the rest. Tells its {@link LayoutListener} when the size or a pane's content
 * changed.
 */
final class MergeLayout extends Layout implements PaneListener {

  /**
   * Supplies the control for a pane, created inside the given parent composite.
   */
  interface PaneFactory {
    @NotNull
    Control createControl(@NotNull Composite parent);
  }

  final PaneFactory paneFactory;
  private final LayoutListener listener;
  /**
   * Client area of the previous layout, null before the first one, so the first layout always
   * posts RESIZED.
   */
  private Rectangle lastArea;

  MergeLayout(@NotNull LayoutListener listener, @NotNull PaneFactory paneFactory) {
    this.listener = listener;
    this.paneFactory = paneFactory;
  }

  @Override
  public void paneChanged(@NotNull ControlPane pane) {
    listener.onLayoutChanged(LayoutState.CHANGED, true);
  }

  @Override
  protected Point computeSize(Composite composite, int widthHint, int heightHint, boolean flushCache) {
    final Point size = new Point(0, 0);
    for (Control child : composite.getChildren()) {
      // Panes sit side by side, so the preferred width is the sum of the children's natural widths
      // and the height is the tallest child's.
      final Point childSize = child.computeSize(SWT.DEFAULT, heightHint, flushCache);
      size.x += childSize.x;
      size.y = Math.max(size.y, childSize.y);
    }
    return size;
  }

  @Override
  protected void layout(Composite composite, boolean flushCache) {
    final Rectangle area = composite.getClientArea();
    final Control[] children = composite.getChildren();
    final int[] widths = new int[children.length];
    int rest = area.width;
    int fill = 0;
    for (int i = 0; i < children.length; i++) {
      // First pass: fixed panes take their preferred width for the full height, and rest keeps
      // what is left for the fill panes.
      if (children[i].getLayoutData() == PaneLayout.FIXED) {
        widths[i] = children[i].computeSize(SWT.DEFAULT, area.height, flushCache).x;
        rest -= widths[i];
      }
      else {
        fill++;
      }
    }
    int x = area.x;
    for (int i = 0; i < children.length; i++) {
      if (children[i].getLayoutData() != PaneLayout.FIXED) {
        // Each fill pane gets rest divided by the fill panes not yet sized, so the remainder falls
        // to later panes: 100 px over 3 panes gives 33, 33, 34. Math.max gives 0 when fixed panes
        // already use more than the area.
        widths[i] = Math.max(0, rest / fill--);
        rest -= widths[i];
      }
      children[i].setBounds(x, area.y, widths[i], area.height);
      x += widths[i];
    }
    if (!area.equals(lastArea)) {
      lastArea = area;
      // Posted asynchronously so the listener runs after this layout pass ends. The disposal check
      // covers a composite closed before the runnable runs.
      composite.getDisplay().asyncExec(() -> {
        if (!composite.isDisposed()) {
          listener.onLayoutChanged(LayoutState.RESIZED, false);
        }
      });
    }
  }
}
