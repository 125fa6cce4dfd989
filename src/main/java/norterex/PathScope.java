package norterex;

/**
 * How much of the work tree a refreshed path stands for.
 */
enum PathScope {
  /**
   * The path itself and, for a directory, all below it.
   */
  DIRECT
}
