package norterex;

/**
 * The kind of a diff line: added, removed, or common to both sides.
 */
public enum CommentType {
  ADDED, REMOVED, COMMON
}
