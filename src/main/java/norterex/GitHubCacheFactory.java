/*
 * Creates a GitHubPullRequestCache for a given GraphLayout.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface GitHubCacheFactory {
	GitHubPullRequestCache create(@NotNull GraphLayout environment);
}
