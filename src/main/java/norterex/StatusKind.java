package norterex;

/**
 * Files a work-tree status shows beside the changed ones.
 */
enum StatusKind {
  /**
   * Files git does not track and tracked files that are missing.
   */
  untrackedMissing
}
