package norterex;

/**
 * Whether the view is busy, so that its panels wait.
 */
public interface ViewAction {
  boolean isBusy();
}
