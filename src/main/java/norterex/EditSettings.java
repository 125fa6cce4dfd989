package norterex;

/**
 * Whether an edit may rewrite commits that are already on a remote branch.
 */
public record EditSettings(boolean allowPushedCommits) {
}
