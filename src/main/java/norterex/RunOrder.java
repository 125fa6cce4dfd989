package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The order GitHubPullRequestCache lists what it keeps in: oldest first.
 */
final class RunOrder {
	private RunOrder() {
	}

	static long sortKey(@NotNull PullRequestRun run) {
		return run.getCreatedAt().getTime();
	}
}
