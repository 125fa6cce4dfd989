package norterex;

/**
 * The state of a review of a pull request, as GitHub's {@code PullRequestReviewState} names it (lower case).
 */
public enum ReviewState {
  pending, commented, approved, changes_requested, dismissed
}
