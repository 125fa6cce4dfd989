/*
 * On each layout change, re-renders all three panes and syncs them. When asked to redraw now, it
 * consumes a pending reset or reapplies the current selection, then refreshes both sides, the
 * labels and the layout.
 */
package norterex;

class LayoutRefreshListener implements LayoutListener {
  final MergeEditor outer;

  LayoutRefreshListener(MergeEditor outer) {
    this.outer = outer;
  }

  @Override
  public void onLayoutChanged(LayoutState layoutState, boolean redrawNow) {
    outer.leftPane.getRenderer().render();
    outer.rightPane.getRenderer().render();
    outer.middlePane.getRenderer().render();
    outer.syncPanes();

    if (redrawNow) {
      // The reset flag is cleared even when the left side is empty and no scroll happened, so a
      // reset applies only once.
      if (outer.pendingReset) {
        if (!outer.isLeftEmpty()) {
          outer.scrollSync.scrollTo(0);
        }
        outer.pendingReset = false;
      } else {
        outer.selectionSync.apply(outer.currentSelection());
      }
    }

    outer.leftContent.refresh();
    outer.rightContent.refresh();
    outer.updateLabels();
    outer.updateLayout();
  }
}
