package norterex;

/**
 * The kind of an unmerged index entry, named like the XY codes of <code>git status</code>.
 */
public enum ConflictKind {
  BOTH_DELETED,
  ADDED_BY_US,
  DELETED_BY_THEM,
  ADDED_BY_THEM,
  DELETED_BY_US,
  BOTH_ADDED,
  BOTH_MODIFIED
}
