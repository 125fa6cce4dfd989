/*
 * Finds the GitHub configuration that matches a repository, resolves its stored account, builds an
 * authenticated client and passes that client to a subclass's comment action. The static lookups
 * read the provider entries filed under "github" in the service hub's hosting-provider store and
 * match them against the source's content. run casts the ref to a RepositoryModel and delegates to
 * comment. comment calls createClient in interactive mode, creates a pull-request cache for the
 * source's kind and then calls performComment. Only the two constructor fields are kept between
 * calls.
 */
package norterex;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class GitHubOperationBase implements ActionRunner {

  private final ServiceHub context;
  @NotNull
  private final GitHubCacheFactory executorFactory;

  /**
   * Subclasses do the actual work here. The first argument is the source's kind, as passed by
   * comment, and the same kind was used to create the cache passed as executor.
   */
  protected abstract void performComment(@NotNull GraphLayout taskContext, @NotNull GitHubClient client,
      @NotNull GitHubPullRequestCache executor, @NotNull OperationContext ctx, @NotNull CommandContext taskContext2,
      @NotNull CommandOptions qo, @NotNull CommandLog log, @NotNull ProgressMonitor monitor, @NotNull LineListener listener,
      @NotNull ProcessContext pk) throws IOException, RepoException;

  /**
   * Returns true when find locates a factory. It passes false as find's last argument, while
   * findConfig and findSettings pass true.
   */
  public static boolean isConfigured(@NotNull final ContentSource source, @NotNull final ServiceHub context) {
    final Set<RemoteConfigAdapter> ipKeys = getProviderKeys(context);
    final GitHubConnectionFactory cf = GitHubConnectionFactory.find(source.getContent(), ipKeys, false);
    return cf != null;
  }

  @Nullable
  public static GitHubConnectionFactory findConfig(@NotNull final ContentSource source, @NotNull final ServiceHub context) {
    final Set<RemoteConfigAdapter> ipKeys = getProviderKeys(context);
    return GitHubConnectionFactory.find(source.getContent(), ipKeys, true);
  }

  @Nullable
  public static GitHubSettings findSettings(
      @NotNull final ContentSource source,
      @NotNull final RepositoryModel repo,
      @NotNull final ServiceHub context) {
    final Set<RemoteConfigAdapter> ipKeys = getProviderKeys(context);
    final GitHubConnectionFactory cf = GitHubConnectionFactory.find(source.getContent(), ipKeys, true);
    if (cf == null) {
      return null;
    }

    // The loop does not break, so if several bindings have a source equal to repo, the last one in
    // iteration order is used.
    ItemBinding binding = null;
    for (final ItemBinding b : cf.getBindings()) {
      if (b.getSource().equals(repo)) {
        binding = b;
      }
    }
    if (binding == null) {
      return null;
    }

    // Each stage returns null when nothing matches: no factory, no binding, no root URL on the
    // binding's key, or no factory for that URL. The settings come from a second lookup by URL,
    // not from the first factory.
    final RemoteUrl rootUrl = Preconditions.checkNotNull(binding).getKey().getUrl();
    if (rootUrl == null) {
      return null;
    }
    final Pair<GitHubConnectionFactory, GitHubSettings> pair = GitHubConnectionFactory.findWithUrl(rootUrl, ipKeys, true);
    if (pair == null) {
      return null;
    }
    return pair.second;
  }

  @NotNull
  public static ActivationResult createClient(
      final boolean interactive,
      @NotNull final ServiceHub context,
      @NotNull final ContentSource source,
      @NotNull final RepositoryModel repo,
      @NotNull final MessageBundle messages,
      @NotNull final ProcessContext ctx) throws RepoException {
    // Missing settings are reported as an exception here, unlike in findSettings. The message
    // names the source's kind.
    final GitHubSettings settings = findSettings(source, repo, context);
    if (settings == null) {
      throw new RepoException("GitHub configuration for '" + source.getKind() + "' could not be detected.");
    }
    final HostingProviderStore configStore = context.getHostingProviders();
    // The settings must be a RemoteConfigAdapter, such as GitHubProvider, and the resolved
    // settings must be a GitHubAccount, or the casts throw ClassCastException.
    final RemoteSettings stored = configStore.resolveConfig((RemoteConfigAdapter) settings, interactive, ctx);

    final GitHubAccount account = (GitHubAccount) stored;
    final String username = account.getAccount();
    final String password = account.getToken();
    // Both the account name and the token must be present before any connection is built.
    if (username == null || password == null) {
      throw new RepoException("GitHub credentials are not yet configured.");
    }

    // The client is built as a chain. A base connection is created from the account, then wrapped
    // with the token, error reporter, API client, provider store and messages, and finally bound
    // to the repository.
    final GitHubConnection2 connection1 = GitHubConnectionFactory.create(account, context.getLicenseManager().createViewModel());

    final ApiClient apiClient = new ApiClient(context.getHttpClientFactory(), ctx);
    final GitHubConnection connection2 = new GitHubConnection(connection1, password, context.getErrorReporter(), apiClient, context.getHostingProviders(), messages, ctx);

    final GitHubClient client = new GitHubClient(repo, connection2);
    return new ActivationResult(client, account, username);
  }

  protected GitHubOperationBase(final ServiceHub context, @NotNull final GitHubCacheFactory executorFactory) {
    this.context = context;
    this.executorFactory = executorFactory;
  }

  public void comment(@NotNull final ContentSource source, @NotNull final RepositoryModel repo, @NotNull final OperationContext ctx, @NotNull final CommandContext taskContext,
      @NotNull final CommandOptions qo, @NotNull final CommandLog log, @NotNull final ProgressMonitor monitor, @NotNull final LineListener listener,
      @NotNull final ProcessContext pk) throws IOException, RepoException {
    // The call is interactive, and a new client is created each time comment runs.
    final ActivationResult result = createClient(true, context, source, repo, context.getMessageBundle(), pk);
    final GitHubPullRequestCache executor = executorFactory.create(source.getKind());

    performComment(source.getKind(), Preconditions.checkNotNull((GitHubClient) result.a), executor, ctx, taskContext, qo, log, monitor, listener, pk);
  }

  /**
   * The key matches GitHubProvider.getRemoteName.
   */
  private static Set<RemoteConfigAdapter> getProviderKeys(final ServiceHub context) {
    final HostingProviderStore configStore = context.getHostingProviders();
    return configStore.getKeys("github");
  }

  @Override
  public void run(@NotNull final ContentSource source, @NotNull final AbstractSourceRef repo, @NotNull final OperationContext ctx, @NotNull final CommandContext taskContext,
      @NotNull final CommandOptions qo, @NotNull final CommandLog log, @NotNull final ProgressMonitor monitor, @NotNull final LineListener listener,
      @NotNull final ProcessContext pk) throws IOException, RepoException {
    // Any ref that is not a RepositoryModel fails with ClassCastException.
    comment(source, (RepositoryModel) repo, ctx, taskContext, qo, log, monitor, listener, pk);
  }
}
