/*
 * Supplies commit statuses for a repository bound to GitHub-style hosting settings by querying
 * workflow runs. The factory resolves the binding and settings from the layout and the hosting
 * providers. The provider then opens a connection per query, gets a run fetcher from a shared map
 * under that map's lock, and turns the returned runs into status entries. The web URL is the
 * configured root, or the connection's base URL, joined with the repository path.
 */
package norterex;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitStatusProvider implements StatusProvider {

    /**
     * Returns null when no hosting binding resolves for the layout or when the layout has no
     * config.
     */
    @Nullable
    public static CommitStatusProvider create(@Nullable GraphLayout layout, @NotNull Map map, @NotNull com.syntevo.norterex.NorteRexContext services, @NotNull ProcessContext processContext) {
        ConfigData configData = GitHubProviders.resolveBinding(layout, services.getHostingProviders());
        if (configData == null) {
            return null;
        }
        Config2 config = layout.getConfig();
        if (config == null) {
            return null;
        }
        RunConfig runConfig = RunConfig.create(config);
        // The second and third parts of the resolved binding data are cast to the item binding and
        // the GitHub settings.
        return new CommitStatusProvider((ItemBinding) configData.second, (GitHubSettings) configData.third, runConfig, map, services, processContext);
    }

    public CommitStatusProvider(@NotNull ItemBinding itemBinding, @NotNull GitHubSettings gitHubSettings, @NotNull RunConfig runConfig, @NotNull Map map, @NotNull com.syntevo.norterex.NorteRexContext services, @NotNull ProcessContext processContext) {
        this.binding = itemBinding;
        this.settings = gitHubSettings;
        this.runConfig = runConfig;
        this.fetcherCache = map;
        this.services = services;
        this.context = processContext;
    }

    @Override
    @NotNull
    public RemoteUrl getWebUrl() {
        RemoteUrl url = this.settings.getRootUrl();
        if (url == null) {
            // no explicit web URL configured, derive it from the server
            url = GitHubConnection2.create(this.settings.getProtocol()).getBaseUrl();
        }
        // The repository path is resolved against whichever base URL was chosen.
        url = RemoteUrl.resolve(url, ((RepositoryModel) this.binding.getSource()).getPath());
        return url;
    }

    @Override
    @NotNull
    public Pair queryStatuses(@NotNull Set commits, @NotNull Set set, @NotNull RepoMonitor repoMonitor) throws RepoException {
        GitHubConnection gitHubConnection = GitHubProviders.createConnection(this.settings, this.services, this.context);
        RepositoryModel repositoryModel = (RepositoryModel) this.binding.getSource();
        Pair result;
        // Holding the shared map's lock serializes the lookup and the findRuns call for every
        // provider given the same map.
        synchronized (this.fetcherCache) {
            // Fetchers are keyed by repository model and account together.
            Pair commitMessagePair = new Pair(repositoryModel, this.settings.getAccount());
            RunFetcher runFetcher = (RunFetcher) this.fetcherCache.get(commitMessagePair);
            if (runFetcher == null) {
                runFetcher = RunFetcher.create(repositoryModel, gitHubConnection, (BackgroundExecutor) this.services.getExecutor());
            }
            // Commits are reduced to hashes, and collecting into a set collapses commits with the
            // same hash.
            result = runFetcher.findRuns(repositoryModel, gitHubConnection, (Set) commits.stream().map(CommitIds::toHash).collect(Collectors.toSet()), set, this.runConfig, repoMonitor);
        }
        // Each half of the fetcher's result is wrapped on its own, so the pair keeps the order
        // findRuns returned.
        return new Pair(CommitStatusProvider.wrapStatuses((MultiValueMap) result.first), CommitStatusProvider.wrapStatuses((MultiValueMap) result.second));
    }

    /**
     * Copies every key into a new map and turns each run into a status entry; values go through a
     * set, so equal entries merge.
     */
    private static MultiValueMap wrapStatuses(MultiValueMap statuses) {
        MultiValueMap wrapped = MultiValueMap.create();
        for (Object key : statuses.keySet()) {
            wrapped.putAll(key, (Collection) statuses.get(key).stream().map(run -> new CommitStatusEntry((WorkflowRun) run)).collect(Collectors.toSet()));
        }
        return wrapped;
    }

    /**
     * Success, failure and pending map to the same-named states, and any other run status falls
     * through to other.
     */
    static StatusState toStatusState(@NotNull RunStatus runStatus) {
        if (runStatus == RunStatus.success) {
            return StatusState.success;
        }
        if (runStatus == RunStatus.failure) {
            return StatusState.failure;
        }
        if (runStatus == RunStatus.pending) {
            return StatusState.pending;
        }
        return StatusState.other;
    }

    @NotNull
    private final ItemBinding binding;
    @NotNull
    private final GitHubSettings settings;
    @NotNull
    private final RunConfig runConfig;
    /**
     * Shared map of run fetchers keyed by repository and account; it also serves as the lock in
     * queryStatuses.
     */
    @NotNull
    private final Map fetcherCache;
    @NotNull
    private final com.syntevo.norterex.NorteRexContext services;
    @NotNull
    private final ProcessContext context;
}
