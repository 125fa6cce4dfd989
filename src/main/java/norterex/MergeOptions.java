package norterex;

/**
 * How a three-way merge resolves conflicting changes ({@code git merge-file --ours/--theirs/--union}).
 */
public enum MergeOptions {
  CONFLICT, OURS, THEIRS, UNION
}
