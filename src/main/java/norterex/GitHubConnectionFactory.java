package norterex;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server of a GitHub account, and the GitHub repository a URL names.
 */
public final class GitHubConnectionFactory {

	private GitHubConnectionFactory() {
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
