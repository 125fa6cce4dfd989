package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server of a GitHub account, and the GitHub repository a URL names. An instance holds the repositories of a
 * window's remotes on one account's server.
 */
public final class GitHubConnectionFactory {

	@NotNull
	private final List<ItemBinding> bindings;

	private GitHubConnectionFactory(@NotNull List<ItemBinding> bindings) {
		this.bindings = bindings;
	}

	/**
	 * @param accounts the GitHub accounts, the first with a repository among the remotes is taken
	 * @param required whether only accounts that know their user's login count
	 * @return the account with each remote whose URL names a repository on its server (the binding's value is the
	 * account), null if no account has one
	 */
	@Nullable
	public static GitHubConnectionFactory find(@NotNull RemoteInfo remotes, @NotNull Collection<? extends RemoteConfigAdapter> accounts, boolean required) {
		for (RemoteConfigAdapter adapter : accounts) {
			final GitHubSettings account = (GitHubSettings) adapter;
			if (required && account.getAccount() == null) {
				continue;
			}
			final List<ItemBinding> bindings = new ArrayList<>();
			for (Remote remote : remotes.getRemoteEntries()) {
				final RepositoryModel repository = remote.getUrl() != null ? findRepository(remote.getUrl(), Set.of(account.getHostUrl()), false) : null;
				if (repository != null) {
					bindings.add(new ItemBinding(remote, repository, account));
				}
			}
			if (!bindings.isEmpty()) {
				return new GitHubConnectionFactory(bindings);
			}
		}
		return null;
	}

	/**
	 * @return the first account whose server the URL names a repository on, with no bindings, or null
	 */
	@Nullable
	public static Pair<GitHubConnectionFactory, GitHubSettings> findWithUrl(@NotNull RemoteUrl url, @NotNull Collection<? extends RemoteConfigAdapter> accounts,
	                                                                        boolean required) {
		for (RemoteConfigAdapter adapter : accounts) {
			final GitHubSettings account = (GitHubSettings) adapter;
			if ((!required || account.getAccount() != null) && findRepository(url, Set.of(account.getHostUrl()), false) != null) {
				return new Pair<>(new GitHubConnectionFactory(List.of()), account);
			}
		}
		return null;
	}

	/**
	 * @return the bound repositories, each once
	 */
	@NotNull
	public static List<RepositoryModel> listRepositories(@NotNull GitHubConnectionFactory factory) {
		final List<RepositoryModel> repositories = new ArrayList<>();
		for (ItemBinding binding : factory.bindings) {
			if (!repositories.contains((RepositoryModel) binding.getSource())) {
				repositories.add((RepositoryModel) binding.getSource());
			}
		}
		return repositories;
	}

	/**
	 * @return each remote with the repository its URL names
	 */
	@NotNull
	public List<ItemBinding> getBindings() {
		return bindings;
	}

	/**
	 * @param license a GitHub Enterprise server is reached only under a commercial license
	 */
	@NotNull
	public static GitHubConnection2 create(@NotNull GitHubAccount account, @NotNull AccountStore license) throws RepoException {
		final RemoteUrl rootUrl = account.getRootUrl();
		if (rootUrl == null) {
			return GitHubConnection2.create(account.getProtocol());
		}
		if (!license.getType().isCommercial()) {
			throw new RepoException("GitHub Enterprise is only available for commercial licenses.");
		}
		return GitHubConnection2.create(rootUrl, account.getSslClientCertificate(), account.getSslClientCertificatePassword(), null, account.getProtocol());
	}

	/**
	 * @param hosts    the web roots of the accounts
	 * @param withPort whether the port is compared with the host
	 * @return the repository {@code <owner>/<name>} the URL names on one of the hosts, null for another URL
	 */
	@Nullable
	public static RepositoryModel findRepository(@NotNull RemoteUrl url, @NotNull Collection<RemoteUrl> hosts, boolean withPort) {
		final String[] path = Strings.removeSuffix(url.getPath(true), ".git").split("/");
		for (RemoteUrl host : hosts) {
			if (path.length == 2 && url.getHost(withPort) != null && Objects.equals(host.getHost(withPort), url.getHost(withPort))) {
				return new RepositoryModel(path[0], path[1], Preconditions.checkNotNull(RemoteUrl.resolve(host, path[0] + "/" + path[1])));
			}
		}
		return null;
	}
}
