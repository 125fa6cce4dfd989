package norterex;

/**
 * Whether a repository's layout holds a work tree to refresh in full (FULL) or none (BARE).
 */
public enum LayoutKind {
  FULL,
  BARE
}
