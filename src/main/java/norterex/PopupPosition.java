package norterex;

/**
 * Where a notice shows over a window.
 */
public enum PopupPosition {
  TOP_HALF
}
