package norterex;

/**
 * How a graph build runs.
 */
enum ExecutionMode {
  DEFAULT
}
