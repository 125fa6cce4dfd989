/*
 * Turns a remote URL plus an account into a repository entry, or null when it cannot.
 * fetchRepository matches the URL against the account's host URL and builds a connection
 * authenticated by the account token. It then runs the resolver twice: first to get the actual
 * repository model, then to produce the entry for that model. The constructor's collaborators are
 * only held and passed into each new connection, and no state survives between calls.
 */
package norterex;

import java.io.IOException;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BitbucketRefreshFetcher extends AbstractRepositoryFetcher<GitHubAccount> {
    private final ErrorReporter cacheStore;
    private final HttpClientFactory requestFactory;
    private final AccountStore treeLoader;
    private final ServerClient progress;
    @NotNull
    private final MessageBundle settings;

    public BitbucketRefreshFetcher(final RemoteConfigAdapter config, final ErrorReporter cacheStore, final HttpClientFactory requestFactory, final AccountStore treeLoader, final ServerClient progress, final RepositorySpec spec, final MessageBundle settings) {
        super(config, spec);
        
        this.cacheStore = cacheStore;
        this.requestFactory = requestFactory;
        this.treeLoader = treeLoader;
        this.progress = progress;
        this.settings = settings;
    }

    @Override
    @Nullable
    protected RepositoryEntry fetchRepository(@NotNull final RemoteUrl url, @NotNull final GitHubAccount account, @NotNull final ProcessContext context) throws IOException, RepoException {
        final RepositoryModel repository = GitHubConnectionFactory.findRepository(url, Collections.singleton(account.getHostUrl()), false);
        final String accessToken = account.getToken();
        // Both a matching repository and a token are required, and either being null gives null
        // before any connection is created.
        if(repository != null && accessToken != null) {
            final GitHubConnection2 connection = GitHubConnection2.create(GitHubConnectionFactory.create(account, this.treeLoader), UrlParser.parse(url));
            final GitHubConnection gitHubConnection = new GitHubConnection(connection, accessToken, this.cacheStore, new ApiClient(this.requestFactory, context), this.progress, this.settings, context);
            final RepositoryModel actualRepo = new GitHubRepoResolver(repository, gitHubConnection).resolve().getRepository();
            
            // A null model from the first pass means there is no entry, so the second resolve runs
            // only on a repository that was actually resolved.
            if(actualRepo == null) {
                return null;
            }
            
            return new GitHubRepoResolver(actualRepo, gitHubConnection).resolve();
        }
        
        return null;
    }
}
