package norterex;

/**
 * Whether the user may edit the text of a pane.
 */
enum PaneSettings {
  READ_ONLY, EDITABLE
}
