package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A repository's GitHub account and the connection made with it; as the repository view's connector, the session with
 * GitHub of a repository bound to an account and the pull requests its cache holds.
 */
final class GitHubProviders implements ProviderConnector, ProviderDataSource {

	static final Logger LOG = LoggerFactory.getLogger("norterex.github");

	@NotNull
	private final com.syntevo.norterex.NorteRexContext services;
	@NotNull
	private final PullRequestStore store;
	@NotNull
	private final ProcessContext context;

	GitHubProviders(@NotNull com.syntevo.norterex.NorteRexContext services, @NotNull PullRequestStore store, @NotNull ProcessContext context) {
		this.services = services;
		this.store = store;
		this.context = context;
	}

	@NotNull
	@Override
	public ProviderDataSource getDataSource() {
		return this;
	}

	@Nullable
	@Override
	public ProviderSession tryConnect(@Nullable GraphLayout graph) {
		final ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding = resolveBinding(graph, services.getHostingProviders());
		return binding != null ? new GitHubHostingService(graph, binding.second, binding.third, store.create(graph), services, context) : null;
	}

	/**
	 * @return the repository bound to a GitHub account with the user and pull requests its cache last read, null for
	 * another repository
	 */
	@Nullable
	@Override
	public RepositoryInfo getData(GraphLayout graph) {
		final ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding = resolveBinding(graph, services.getHostingProviders());
		if (binding == null) {
			return null;
		}
		final GitHubPullRequestCache cache = store.create(graph);
		return new RepositoryInfo((RepositoryModel) binding.second.getSource(), binding.third, cache.getInvolvedUser(), cache.getPullRequests());
	}

	/**
	 * @return the remotes of the layout on the server of a GitHub account ({@link GitHubConnectionFactory}), the
	 * binding of {@code origin} if it is one of them, else of the first, and its account; null without one
	 */
	@Nullable
	static ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> resolveBinding(@Nullable GraphLayout layout, @NotNull HostingProviderStore accounts) {
		final GitHubConnectionFactory factory = layout != null ? GitHubConnectionFactory.find(layout.getRefState(), accounts.getKeys("github"), true) : null;
		if (factory == null) {
			return null;
		}
		ItemBinding binding = factory.getBindings().get(0);
		for (ItemBinding candidate : factory.getBindings()) {
			if (candidate.getKey().isOrigin()) {
				binding = candidate;
			}
		}
		return new ConfigData<>(factory, binding, (GitHubSettings) binding.getValue());
	}

	/**
	 * The connection with the account's token, the account read with its secrets from the store.
	 *
	 * @throws CancelException if the store can't be read, the account has no token or the license doesn't cover its server
	 */
	@NotNull
	static GitHubConnection createConnection(@NotNull GitHubSettings settings, @NotNull ServiceHub services, @NotNull ProcessContext context) throws CancelException {
		final GitHubAccount account = (GitHubAccount) services.getHostingProviders().resolveConfig((RemoteConfigAdapter) settings, true, context);
		final String token = account.getToken();
		if (token == null) {
			throw new CancelException();
		}
		try {
			return new GitHubConnection(GitHubConnectionFactory.create(account, services.getLicenseManager().createViewModel()), token, services.getErrorReporter(),
			                            new ApiClient(services.getHttpClientFactory(), context), services.getHostingProviders(), services.getMessageBundle(), context);
		}
		catch (RepoException e) {
			throw new CancelException(e);
		}
	}
}
