/*
 * Check run states; pending makes GitHubCommentTask return a posted comment unchanged.
 */
package norterex;

public enum RunStatus {
  success,
  failure,
  pending,
}
