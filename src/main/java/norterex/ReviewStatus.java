package norterex;

/**
 * What a pull request asks of the user: a review of theirs is pending, changes were requested, or it is assigned to them.
 */
public enum ReviewStatus {
  pending, requestForChanges, requested
}
