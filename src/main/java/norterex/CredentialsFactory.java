/*
 * Finds Git credentials for a remote URL by asking each configured hosting provider, in the
 * store's order, whether it can serve that URL. getCredentials parses the URL once and dispatches
 * on the provider's concrete type to one lookup method per service (GitHub, Bitbucket, GitLab,
 * Azure DevOps). The first non-null result wins, and null means nothing matched. Each lookup
 * checks the OAuth flag and the host (and for some services the URL user or path) before resolving
 * the account through the store. The returned credential objects keep a reference back to this
 * factory.
 */
package norterex;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CredentialsFactory implements CredentialsProvider {

  private static final Logger log = LoggerFactory.getLogger("norterex.hostingProvider");

  /**
   * May be null (the constructor allows it). Each lookup passes a flag to resolveConfig that is
   * true only when this is set, and also passes the context itself.
   */
  private final ProcessContext progress;
  @NotNull private final MessageBundle context;
  /**
   * Handed, together with the error reporter, to the Bitbucket and Azure token calls and to the
   * GitHub organization query.
   */
  private final ApiClient executor;
  private final ErrorReporter authorizer;
  /**
   * Supplies the providers to try, resolves each provider into its account object, and persists
   * provider updates after a token refresh.
   */
  private final HostingProviderStore accountStore;

  public CredentialsFactory(final HostingProviderStore configStore, @NotNull final MessageBundle context,
                            final ErrorReporter authorizer, final ApiClient executor,
                            @Nullable final ProcessContext progress) {
    this.accountStore = configStore;
    this.context = context;
    this.authorizer = authorizer;
    this.executor = executor;
    this.progress = progress;
  }

  @Nullable
  @Override
  public Credentials getCredentials(@NotNull final String remoteUrl) {
    final RemoteUrl vbRemoteUrl = RemoteUrl.parse(remoteUrl);

    log.debug("Generate credentials for '" + vbRemoteUrl + "'");

    try {
      // The loop stops at the first provider whose lookup returns credentials, so store order
      // decides which provider wins when several match the same host.
      for (final RemoteConfigAdapter adapter : accountStore.getProviders()) {
        if (adapter instanceof GitHubProvider) {
          final GitHubProvider provider = (GitHubProvider)adapter;
          final Credentials credentials = findGitHubCredentials(vbRemoteUrl, provider);
          if (credentials != null) {
            return credentials;
          }
        } else if (adapter instanceof BitbucketConfig) {
          final BitbucketConfig provider = (BitbucketConfig)adapter;
          final Credentials credentials = findBitbucketCredentials(vbRemoteUrl, provider);
          if (credentials != null) {
            return credentials;
          }
        } else if (adapter instanceof GitLabConfigStore) {
          final GitLabConfigStore provider = (GitLabConfigStore)adapter;
          final Credentials credentials = findGitLabCredentials(vbRemoteUrl, provider);
          if (credentials != null) {
            return credentials;
          }
        } else if (adapter instanceof AzureConfigStore) {
          final AzureConfigStore provider = (AzureConfigStore)adapter;
          final Credentials credentials = findAzureCredentials(vbRemoteUrl, provider);
          if (credentials != null) {
            return credentials;
          }
        }
      }
    }
    catch (final CancelException e) {
    }
    catch (final IOException e) {
      log.warn("No credentials for '" + vbRemoteUrl + "': " + e.getMessage());
    }

    return null;
  }

  @Nullable
  private Credentials findGitHubCredentials(@NotNull final RemoteUrl remoteUrl, @NotNull final GitHubProvider provider) throws CancelException {
    // Providers without OAuth repository authentication are skipped before any host comparison.
    if (!provider.isUseOAuthRepositoryAuthentication()) {
      return null;
    }

    final String vbHost = remoteUrl.getHost(false);
    final String owner = remoteUrl.getUser();

    final RemoteUrl rootUrl = provider.getRootUrl();
    // A provider with its own root URL must match that host exactly. Without one, the remote host
    // is compared against the host of the default GitHub HTTPS base URL.
    if (rootUrl != null) {
      if (!Objects.equals(rootUrl.getHost(false), vbHost)) {
        return null;
      }
    } else {
      if (!Objects.equals(UrlUtils.hostOf(vbHost), UrlUtils.hostOf(GitHubConnection2.create(Protocol.HTTPS).getBaseUrl()))) {
        return null;
      }
    }

    final String account = provider.getAccount();
    // A user given in the remote URL must equal the provider's account. For example, a URL with
    // user "x" and account "y" yields null, and the next provider is tried.
    if (remoteUrl.getUser() != null) {
      // If specified within the URI, the login username must match the Git Hosting Provider.
      if (owner != null && !Objects.equals(owner, account)) {
        return null;
      }
    }

    // The cast relies on the store returning a GitHubAccount for a GitHubProvider.
    final GitHubAccount ghAccount =
        (GitHubAccount)accountStore.resolveConfig(provider, progress != null, progress);
    final String login = ghAccount.getToken();
    // Without a token this provider yields nothing, and the search moves on to the next provider.
    if (login == null) {
      return null;
    }
    return new GitHubCredentials(this, login, remoteUrl, ghAccount);
  }

  @Nullable
  private Credentials findBitbucketCredentials(@NotNull final RemoteUrl vbRemoteUrl, @NotNull final BitbucketConfig provider)
      throws CancelException, IOException {
    // Unlike the GitHub and GitLab lookups, the host here comes from getHost(true), and only one
    // fixed host is accepted.
    final String vbHost = vbRemoteUrl.getHost(true);
    final String owner = vbRemoteUrl.getUser();

    if (!Objects.equals(UrlUtils.hostOf(vbHost), "bitbucket.org")) {
      return null;
    }

    final String account = provider.getOwner();
    if (owner != null && !Objects.equals(owner, account)) {
      return null;
    }

    // The host and owner checks run before the OAuth flag here, which is the reverse of the order
    // in the other lookups.
    if (!provider.isUseOAuthRepositoryAuthentication()) {
      return null;
    }

    final BitbucketSettings bbAccount =
        (BitbucketSettings)accountStore.resolveConfig(provider, progress != null, progress);
    // Refreshes the access token for the resolved account. The callback writes the updated account
    // back through updateProvider. This call is where an IOException can reach getCredentials.
    final BitbucketCredentials session = BitbucketApi.refreshAccessToken(bbAccount, this.accountStore, executor, authorizer, progress,
                                                                     () -> accountStore.updateProvider(provider, bbAccount));
    return new TokenCredentials(this, session, bbAccount);
  }

  @Nullable
  private Credentials findGitLabCredentials(@NotNull final RemoteUrl remoteUrl, @NotNull final GitLabConfigStore provider)
      throws CancelException {

    if (!provider.isUseOAuthRepositoryAuthentication()) {
      return null;
    }

    // Same host rule as GitHub: match the provider's own URL if it has one, otherwise require the
    // public GitLab host.
    final String vbHost = remoteUrl.getHost(false);
    final RemoteUrl rootUrl = provider.getUrl();
    if (rootUrl != null) {
      if (!Objects.equals(rootUrl.getHost(false), vbHost)) {
        return null;
      }
    } else {
      if (!Objects.equals(UrlUtils.hostOf(vbHost), "gitlab.com")) {
        return null;
      }
    }

    final GitLabSettings glAccount =
        (GitLabSettings)accountStore.resolveConfig(provider, progress != null, progress);
    // The login is the credential source here, not a token; a null login skips this provider.
    final String login = glAccount.getLogin();
    if (login == null) {
      return null;
    }
    return new GitLabCredentials(this, login, glAccount);
  }

  @Nullable
  private Credentials findAzureCredentials(@NotNull final RemoteUrl remoteUrl, @NotNull final AzureConfigStore provider)
      throws CancelException {
    if (!provider.isUseOAuthRepositoryAuthentication()) {
      return null;
    }

    // Matching happens in two stages. First the URL is checked against the provider configuration,
    // before the account is resolved.
    if (!AzureAccountLookup.matches(remoteUrl, provider)) {
      return null;
    }

    final AzureConfigState state =
        (AzureConfigState)accountStore.resolveConfig(provider, progress != null, progress);
    final RemotePath pathSpec = remoteUrl.getPathSpec();
    // Second stage: only when the URL has a path spec that is not a wildcard is it matched again,
    // against the resolved account state.
    if (pathSpec != null && !pathSpec.isWildcard() && !AzureAccountLookup.matches(remoteUrl, state, log)) {
      return null;
    }

    log.debug(() -> "Selected Azure DevOps configuration for accounts: " + Lists.join(state.getAccounts()));
    // The token is fetched with the same persist-on-update callback used for Bitbucket.
    final AzureCredentials credentials = AzureDevOpsApi.getCredentials(state,
                                                                       this.accountStore,
                                                                       executor,
                                                                       authorizer, progress, () -> accountStore
        .updateProvider(provider, state));
    return new OAuthCredentials(this, credentials);
  }

  @SneakyThrows
  void verifyOrganizationAccess(final RemoteUrl remoteUrl,
                                               final GitHubAccount account) {
    final RepositoryModel model =
        GitHubConnectionFactory.findRepository(remoteUrl, Collections.singleton(account.getHostUrl()), false);
    if (model == null) {
      return;
    }

    final String login = account.getToken();
    if (login == null) {
      return;
    }
    final GitHubConnection2 vbConnection;
    try {
      vbConnection = GitHubConnection2.create(GitHubConnectionFactory.create(account,
                                                                                      () -> LicenseType.professional),
                                              UrlUtils.hostOf(remoteUrl));
    }
    catch (final RepoException e) {
      return;
    }

    final GithubUserQuery query =
        new GithubUserQuery(new GitHubConnection(vbConnection, login, this.authorizer, this.executor, this.accountStore, this.context,
                                                 progress));
    try {
      // Only IOException and ApiException are converted below; anything else from the query
      // propagates unchanged.
      query.queryOrganization(model.getOrganizationId());
    }
    catch (final IOException | ApiException e) {
      final String description = GitHubConnection2.describe(vbConnection);
      final RepoException exception = new RepoException("Authentication using OAuth failed", "NorteRex has problems accessing organization '" + model
          .getOrganizationName() + "'. This may be caused by insufficient permissions. Please review:\n" + "\n[" + description + "]" + "\n"
                                    + "\nThe original error message reported by GitHub is:\n" + "\n" + e.getMessage());
      exception.markDetailed();
      throw exception;
    }
  }

  /**
   * Builds the error for a rejected OAuth login. A null token produces a message asking to
   * regenerate the token; otherwise the message is generic. For example, "GitLab" yields "Check
   * your GitLab Hosting Provider configuration in the Preferences."
   */
  static RepoException createAuthException(@Nullable final String token, @NotNull final String hostingProvider) {
    if (token == null) {
      return new RepoException("Authentication using OAuth failed (see details below)",
                               "Token is missing. Open the " + hostingProvider
                                   + " Hosting Provider configuration in the Preferences and regenerate the token.");
    }
    return new RepoException("Authentication using OAuth failed (see details below)",
                             "Check your " + hostingProvider + " Hosting Provider configuration in the Preferences.");
  }

}
