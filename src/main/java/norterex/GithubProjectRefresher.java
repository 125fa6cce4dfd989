/*
 * Refreshes the pull requests of a project's GitHub repositories and reports them to a callback
 * through ThreadChecker.runInUi. refresh looks up the connection configuration and walks the
 * listed repositories that pass the allowed-set filter. For each one it creates a client, queries
 * the pull requests and then hands the accumulated set to the callback. I/O and repository errors
 * go to handleRefreshError, which logs them, may show a dialog and decides whether the loop moves
 * on to the next repository.
 */
package norterex;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class GithubProjectRefresher implements ProjectRefresher {
    
    
    private static final Logger LOG = LoggerFactory.getLogger("norterex.github.project.refresh");
    
    private final ContentSource project;
    private final Set<RepositoryModel> allowedRepositories;
    private final ServiceHub context;
    private final ProcessContext frame;
    private final RefreshCallback callback;
    private final boolean forceRefresh;
    /**
     * Starts equal to forceRefresh, so only forced refreshes can show error dialogs. It is cleared
     * after a dialog is shown, so later errors in the same refresh skip it.
     */
    private boolean showFailureDialog;
    
    public GithubProjectRefresher(@NotNull final ContentSource project, @NotNull final RefreshCallback callback, final boolean forceRefresh, @Nullable final Set<RepositoryModel> allowedRepositories, @NotNull final ServiceHub context, @NotNull final ProcessContext frame) {
        this.project = project;
        this.forceRefresh = forceRefresh;
        showFailureDialog = forceRefresh;
        this.allowedRepositories = allowedRepositories;
        this.context = context;
        this.frame = frame;
        this.callback = callback;
    }
    
    @Override
    public void refresh(@NotNull final ProgressMonitor monitor, @NotNull final LineListener lineListener) throws ListenerException {
        final GitHubConnectionFactory factory = GitHubOperationBase.findConfig(project, context);
        // Without a GitHub configuration the callback still gets a result (null items, not
        // enabled), and no repository is touched.
        if (factory == null) {
            ThreadChecker.runInUi(() -> callback.onResult(project, null, false, null, null), callback);
            return;
        }

        GitHubClient client;
        // Shared across all repositories: each callback receives this same growing set rather than
        // a snapshot, so later results include pull requests of every repository read so far.
        final Set<PullRequestNode> items = new HashSet<>();
        for (final RepositoryModel repo : GitHubConnectionFactory.listRepositories(factory)) {
            if (!shouldRefresh(repo)) {
                LOG.debug("Skipping refreshing of '" + repo + "'.");
                continue;
            }
            LOG.info("Refreshing repository '" + repo + "'.");
            try {
                final ActivationResult activation = GitHubOperationBase.createClient(forceRefresh, context, project, repo, context.getMessageBundle(), frame);
                // The activation carries the client in a and the account in b; the client is
                // required to be non-null here.
                client = Preconditions.checkNotNull((GitHubClient) activation.a);

                ListenerException.check(lineListener);
                monitor.setText("Reading incoming pull requests from '" + repo.getUrl() + "'.");
                final FlaggedList<PullRequestNode> pullRequests = GitHubHelper.queryPullRequests(client, new GitHubPullRequestCache());
                items.addAll(pullRequests.getItems());

                // The key is built from the single account that activated the client for this
                // repository.
                final String activationKey = GitHubHelper.toKey(Collections.singleton((GitHubAccount) activation.b));
                ThreadChecker.runInUi(() -> callback.onResult(project, items, pullRequests.isEnabled(), null, activationKey), callback);
            } catch (final ApiException | CancelException e) {
                return;
            } catch (final IOException e) {
                // I/O and repository errors continue with the next repository only when
                // handleRefreshError returns true, which it does for every non-SSL error.
                if (!handleRefreshError(e)) {
                    return;
                }
            }catch (final RepoException e) {
                if(!handleRefreshError(e)) {
                    return;
                }
            }
        }
    }
    
    private boolean shouldRefresh(final RepositoryModel repo) {
        // A null allowed set means every listed repository is refreshed.
        return allowedRepositories == null || allowedRepositories.contains(repo);
    }
    
    /**
     * Returns whether the refresh loop should continue. SSL errors show their dialog directly,
     * without runInUi, and stop the loop without calling the callback. Other errors show the
     * dialog and report an empty result to the callback inside one UI task, and the loop goes on.
     */
    private boolean handleRefreshError(final Exception e) {
        LOG.error(e.getMessage(), e);

        if (e instanceof SSLException) {
            if (showFailureDialog) {
                Dialogs.showError("sgGithubProjectRefreshFailedSsl", "GitHub", "Refresh failed.", "Probably your GitHub configuration is invalid.", false, frame);
                showFailureDialog = false;
            }
            return false;
        }
        
        ThreadChecker.runInUi(() -> {
            if (showFailureDialog) {
                Dialogs.showError("sgGithubProjectRefreshFailedOther", "GitHub", "Refresh failed.", e.getMessage(), false, frame, ThemeComponent.dialogFutherInformation);
                showFailureDialog = false;
            }
            callback.onResult(project, null, false, null, null);
        }, callback);
        return true;
    }
}
