package norterex;

/**
 * Told when the window's state changed: the view mode, the commit message.
 */
public interface StateListener {
  void stateChanged();
}
