package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The node id of a pull request, as GitHubPullRequestCache.queryNodes asks for it.
 */
public record PullRequestNodeId(@NotNull String id) {
}
