package norterex;

/**
 * How long the work-tree collector keeps what it read: permanent keeps it in the model from one refresh to the next.
 */
enum CacheMode {
  /**
   * The only mode, so what the collector reads always survives a refresh.
   */
  permanent
}
