/*
 * Binds panes to a MergeEditor so each base-class update triggers the editor's layout refresh.
 */
package norterex;

class PaneGroup extends ControlGroupBase {
  final MergeEditor outer;
  PaneGroup(MergeEditor outer, ControlPane... panes) {
    super(panes);
    this.outer = outer;
  }

  @Override
  protected void update() {
    outer.updateLayout();
  }
}
