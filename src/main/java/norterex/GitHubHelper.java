package norterex;

import java.io.IOException;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The pull requests of a repository window's GitHub refresh, and the key of the accounts they were read with.
 */
final class GitHubHelper {
	private GitHubHelper() {
	}

	/**
	 * @return the repository's open pull requests the viewer is involved in, oldest first, flagged when GitHub has more
	 */
	@NotNull
	static FlaggedList<PullRequestNode> queryPullRequests(@NotNull GitHubClient client, @NotNull GitHubPullRequestCache cache) throws IOException {
		final UserRef viewer = client.request(RequestBuilder::prefetch);
		return cache.query(PullRequestFilter.involving(viewer), true, null, client);
	}

	/**
	 * @return the accounts as {@code <login>@<server>}, comma-separated
	 */
	@NotNull
	static String toKey(@NotNull Collection<GitHubAccount> accounts) {
		return accounts.stream().map(account -> account.getAccount() + "@" + account.getHostUrl().format(false)).collect(Collectors.joining(","));
	}
}
