package norterex;

/**
 * The state of a CI build or run of a branch.
 */
public enum StatusState {
  success, failure, pending, other
}
