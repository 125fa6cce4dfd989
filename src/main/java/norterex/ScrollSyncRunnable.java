/*
 * Computes the middle pane's visible band and pushes it to the scroll sync, first applying it and
 * then syncing it.
 */
package norterex;

class ScrollSyncRunnable implements Runnable {
  final MergeEditor outer;

  ScrollSyncRunnable(MergeEditor outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    // A disposed pane cannot be measured, so the run does nothing.
    if (outer.middlePane.isDisposed()) {
      return;
    }

    int top = outer.middlePane.getTopOffset();
    if (outer.middlePane.hasHeader()) {
      top += outer.middlePane.getHeaderHeight();
    }

    int bottom = outer.middlePane.getBottomInset();
    // Example: size.y 500, top offset 20 plus header 30, bottom inset 10 gives 500 - 10 - 50 =
    // 440.
    int height = outer.middlePane.getPaneSize().y - bottom - top;

    outer.scrollSync.applyScroll(top, height);
    outer.scrollSync.syncScroll(top, height);
  }
}
