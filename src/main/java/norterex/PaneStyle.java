package norterex;

/**
 * Whether a {@link ControlPane} shows a title above its control.
 */
enum PaneStyle {
  PLAIN, HEADER
}
