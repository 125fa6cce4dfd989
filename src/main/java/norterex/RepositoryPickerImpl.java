/*
 * Lists a GitHub account's repositories as clone dialog rows. listRepositories builds an
 * authenticated connection from the account's token and the provider's shared settings, then runs
 * a user repository query. It wraps each RepositoryRecord in a RepositoryRow, in the order the
 * query returns them.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists the repositories of GitHub accounts: the user's top, own and organization repositories, each once.
 */
final class RepositoryPickerImpl implements HostingProvider2 {
	private final GitHubProvider2 provider;
	private final ApiClient api;
	private final ProcessContext context;

	RepositoryPickerImpl(@NotNull GitHubProvider2 provider, @NotNull ApiClient api, @NotNull ProcessContext context) {
		this.provider = provider;
		this.api = api;
		this.context = context;
	}

	@Override
	public String getName() {
		return provider.getLabel(false);
	}

	@Override
	public List<RepositoryEntry> listRepositories(@NotNull RemoteSettings settings) throws IOException, RepoException {
		// The settings must be a GitHubAccount; any other RemoteSettings fails with a
		// ClassCastException.
		final GitHubAccount account = (GitHubAccount) settings;
		final GitHubConnection2 connection = GitHubConnectionFactory.create(account, provider.accountStore);
		// checkNotNull rejects an account without a token before any request is made.
		final GithubUserQuery query = new GithubUserQuery(new GitHubConnection(connection, Preconditions.checkNotNull(account.getToken()), provider.settings, api,
		                                                                      provider.serverClient, provider.messages, context));
		final List<RepositoryEntry> rows = new ArrayList<>();
		for (RepositoryRecord record : query.queryUserRepositories()) {
			rows.add(new RepositoryRow(record));
		}
		return rows;
	}
}
