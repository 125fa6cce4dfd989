package norterex;

/**
 * Panes that are updated together: {@link #update()} runs when the title of one changes.
 */
abstract class ControlGroupBase {

  protected ControlGroupBase(ControlPane... panes) {
    for (ControlPane pane : panes) {
      pane.group = this;
    }
  }

  protected abstract void update();
}
