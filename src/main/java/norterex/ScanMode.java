package norterex;

/**
 * How far a directory is scanned: not at all, its files only, or its whole tree.
 */
public enum ScanMode {
  NONE,
  FILES,
  RECURSIVE
}
