/*
 * Connects a GitHub repository to the ProviderSession contract: it fetches repository snapshots
 * and pull-request overviews, updates branch refs, and adds or removes pull-request entries. Each
 * remote operation builds a new GitHubClient from the repository's source model and a connection
 * made from the account settings. The work then runs through the pull-request cache held in
 * apiClient. The three request paths handle failures the same way. Request and I/O errors are
 * logged and rethrown as RepoException, and ApiException becomes CancelException. All fields are
 * final and are set only in the constructor.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GitHubHostingService implements ProviderSession {

    /**
     * The parameters are stored under different field names: itemBinding becomes repository,
     * gitHubSettings becomes account, pullRequestCache becomes apiClient and services becomes
     * settings.
     */
    public GitHubHostingService(@NotNull GraphLayout session, @NotNull ItemBinding itemBinding, @NotNull GitHubSettings gitHubSettings, @NotNull GitHubPullRequestCache pullRequestCache, @NotNull com.syntevo.norterex.NorteRexContext services, @NotNull ProcessContext processContext) {
        this.session = session;
        this.repository = itemBinding;
        this.account = gitHubSettings;
        this.apiClient = pullRequestCache;
        this.settings = services;
        this.context = processContext;
    }

    @Override
    @NotNull
    public ItemBinding getConnection() {
        return this.repository;
    }

    @Override
    @NotNull
    public RepoTransaction getTransaction() {
        // Each call opens a new transaction for this session; the result is handed to the caller
        // and not kept on this instance.
        return this.settings.openTransaction(this.session, 0, true, this.context);
    }

    @Override
    @NotNull
    public RemoteSnapshot fetchSnapshot(@NotNull QueryStringAppender appender) throws RepoException {
        // the requests are batched; the returned supplier assembles the snapshot from their results
        RemoteSnapshot remoteSnapshot = (RemoteSnapshot) this.executeRequestAny(requestContext -> (RemoteSnapshot) requestContext.query((GitHubRequestFactory) (fac -> {
            // All four factory calls run before any result is applied, so every request is
            // registered with the batch before the supplier reads them.
            var f1 = fac.prefetch();
            var f2 = fac.fetchAll();
            var f3 = fac.fetch(appender, true);
            var f4 = fac.fetchOpen();
            // The arguments are passed in factory order: the prefetched user, then the full list,
            // then the appender-driven result, which goes through the cache's queryPullRequests
            // first, then the open list.
            return () -> new RemoteSnapshot((UserRef) f1.apply(), (List) f2.apply(), this.apiClient.queryPullRequests((FlaggedList) f3.apply()), (List) f4.apply());
        })));
        return remoteSnapshot;
    }

    @Override
    @Nullable
    public Pair fetchOverview() throws RepoException {
        // The client is built directly here because this method needs a refresh, a read of the
        // user and a null check instead of one query.
        GitHubClient requestContext = new GitHubClient((RepositoryModel) this.repository.getSource(), this.createHttpClient());
        try {
            // The user and pull requests read below come from the cache state this refresh leaves
            // behind.
            this.apiClient.refresh(true, null, requestContext);
            UserRef user = this.apiClient.getInvolvedUser();
            // A null return means the cache reported no involved user, so callers must handle a
            // missing overview.
            if (user != null) {
                return new Pair(this.apiClient.getPullRequests(), user);
            }
            return null;
        }
        catch (GitHubRequestException requestException) {
            GitHubProviders.LOG.error(requestException.getMessage(), requestException);
            throw new RepoException("GitHub request failed", requestException.getMessage());
        }
        catch (IOException iOException) {
            GitHubProviders.LOG.error(iOException.getMessage(), iOException);
            throw new RepoException("Connection to GitHub failed");
        }
        catch (ApiException apiException) {
            throw new CancelException(apiException);
        }
    }

    @Override
    public void updateRef(@NotNull Ref2 refRef, @Nullable Ref2 refRef2) {
        // Both arguments are checked before any remote work: the second ref may be absent, but any
        // ref given must be a branch.
        Preconditions.check(refRef2 == null || refRef2.isBranch());
        Preconditions.check(refRef.isBranch());
        GitHubRefUpdater.update(refRef, refRef2, (RepositoryModel) this.repository.getSource(), this.account);
    }

    @Override
    public void addEntry(@NotNull PullRequestNode repoEntry) throws RepoException {
        // The node returned by the request is discarded; only success or the translated exception
        // matters.
        this.executeRequest(requestContext -> requestContext.add(repoEntry));
    }

    @Override
    public void removeEntry(@NotNull PullRequestNode repoEntry) throws RepoException {
        this.executeRequest(requestContext -> requestContext.remove(repoEntry));
    }

    @NotNull
    private GitHubConnection createHttpClient() throws CancelException {
        return GitHubProviders.createConnection(this.account, this.settings, this.context);
    }

    /**
     * Runs a query through the cache's execute and casts the result to PullRequestNode, whereas
     * executeRequestAny returns the query result uncast.
     */
    private PullRequestNode executeRequest(GitHubQuery query) throws RepoException {
        // The client is created outside the try, so a CancelException from createHttpClient
        // propagates directly instead of passing through the handlers below.
        GitHubClient requestContext = new GitHubClient((RepositoryModel) this.repository.getSource(), this.createHttpClient());
        try {
            return (PullRequestNode) this.apiClient.execute(query, requestContext);
        }
        catch (GitHubRequestException requestException) {
            GitHubProviders.LOG.error(requestException.getMessage(), requestException);
            throw new RepoException("GitHub request failed", requestException.getMessage());
        }
        catch (IOException iOException) {
            // The I/O message is only logged; callers receive the fixed text without it.
            GitHubProviders.LOG.error(iOException.getMessage(), iOException);
            throw new RepoException("Connection to GitHub failed");
        }
        catch (ApiException apiException) {
            throw new CancelException(apiException);
        }
    }

    private Object executeRequestAny(GitHubQuery query) throws RepoException {
        GitHubClient requestContext = new GitHubClient((RepositoryModel) this.repository.getSource(), this.createHttpClient());
        try {
            // Unlike executeRequest, the query runs directly on the client, bypassing the
            // pull-request cache.
            return query.run(requestContext);
        }
        catch (GitHubRequestException requestException) {
            GitHubProviders.LOG.error(requestException.getMessage(), requestException);
            throw new RepoException("GitHub request failed", requestException.getMessage());
        }
        catch (IOException iOException) {
            GitHubProviders.LOG.error(iOException.getMessage(), iOException);
            throw new RepoException("Connection to GitHub failed");
        }
        catch (ApiException apiException) {
            throw new CancelException(apiException);
        }
    }

    @NotNull
    private final GraphLayout session;
    @NotNull
    private final ItemBinding repository;
    @NotNull
    private final GitHubSettings account;
    @NotNull
    private final GitHubPullRequestCache apiClient;
    @NotNull
    private final com.syntevo.norterex.NorteRexContext settings;
    @NotNull
    private final ProcessContext context;
}
