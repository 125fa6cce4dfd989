package norterex;

/**
 * How a pane of the {@link MergeLayout} takes its width: its own preferred width, or a share of what is left.
 */
enum PaneLayout {
  FIXED, FILL
}
