package norterex;

/**
 * What changed in a {@link MergeLayout}: the size of the panes, or the content of one.
 */
enum LayoutState {
  RESIZED, CHANGED
}
