package norterex;

/**
 * The state of an index entry compared with HEAD.
 */
public enum IndexStatus {
  unchanged,
  modified,
  added,
  removed,
  intentToAdd
}
