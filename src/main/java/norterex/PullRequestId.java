package norterex;

/**
 * A pull request of a repository, by its number.
 */
public record PullRequestId(long number) {
}
