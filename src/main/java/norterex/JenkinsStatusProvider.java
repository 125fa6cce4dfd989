/*
 * Reports Jenkins build results as commit statuses for a repository. create returns null unless
 * the layout, its config and a Jenkins config derived from them are all present. queryStatuses
 * obtains credentials, takes a client from a shared map keyed by repository path, fetches builds
 * for the commits' hashes and groups the resulting entries by commit. The shared map is locked for
 * the whole fetch, so providers that share it query one at a time.
 */
package norterex;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JenkinsStatusProvider implements StatusProvider {

    @Nullable
    public static JenkinsStatusProvider create(@Nullable GraphLayout layout, @NotNull Map map, @NotNull IntegrationServices services, @NotNull ProcessContext processContext) {
        if (layout == null) {
            return null;
        }
        Config2 config = layout.getConfig();
        if (config == null) {
            return null;
        }
        JenkinsConfig jenkinsConfig = JenkinsConfig.create(config, services.getConnectionSettings());
        if (jenkinsConfig == null) {
            return null;
        }
        return new JenkinsStatusProvider(layout.getPath(), jenkinsConfig, services, map, processContext);
    }

    private JenkinsStatusProvider(Path path, JenkinsConfig jenkinsConfig, @NotNull IntegrationServices services, @NotNull Map map, ProcessContext processContext) {
        this.path = path;
        this.config = jenkinsConfig;
        this.services = services;
        this.clientCache = map;
        this.context = processContext;
    }

    @Override
    @NotNull
    public RemoteUrl getWebUrl() {
        return this.config.getUrl();
    }

    @Override
    @NotNull
    public Pair queryStatuses(@NotNull Set commits, @NotNull Set set, @NotNull RepoMonitor repoMonitor) throws CancelException {
        // The credentials are keyed by the host of the configured Jenkins URL and ask for a user
        // name plus token.
        CredentialsRequest credentials = new CredentialsRequest(HostKeys.fromUrl(this.config.getUrl().toString()), "Jenkins", AuthType.userNameToken, this.services.getAccountStore(), this.context);
        // Without credentials the query stops with a cancellation before any network request.
        if (!credentials.obtain()) {
            throw new CancelException();
        }
        Pair result;
        // The lock is held on the map passed to create and covers both the client lookup and the
        // full fetch.
        synchronized (this.clientCache) {
            JenkinsClient client = (JenkinsClient) this.clientCache.get(this.path);
            if (client == null) {
                // When the map has no client for this path, a new one is built on the services'
                // background executor.
                client = JenkinsClient.create((BackgroundExecutor) this.services.getExecutor());
            }
            MultiValueMap statuses = MultiValueMap.create();
            // Commit ids are converted to hashes and collected into a set, so duplicate commits
            // are requested once; each returned build is filed under the commit the build reports.
            client.fetchBuilds(this.config, credentials, (Set) commits.stream().map(CommitIds::toHash).collect(Collectors.toSet()), repoMonitor)
                    .forEach(build -> statuses.put(build.getCommit(), new JenkinsStatusEntry(this, build)));
            // The second map of the pair is always empty for Jenkins.
            result = new Pair(statuses, MultiValueMap.create());
        }
        return result;
    }

    /**
     * Maps the four Jenkins results one to one onto status states; any other value throws
     * IllegalTimestampException.
     */
    static StatusState toStatusState(@NotNull JenkinsResult result) {
        if (result == JenkinsResult.success) {
            return StatusState.success;
        }
        if (result == JenkinsResult.failure) {
            return StatusState.failure;
        }
        if (result == JenkinsResult.pending) {
            return StatusState.pending;
        }
        if (result == JenkinsResult.other) {
            return StatusState.other;
        }
        throw new IllegalTimestampException();
    }

    private final Path path;
    private final JenkinsConfig config;
    @NotNull
    private final Map clientCache;
    @NotNull
    private final IntegrationServices services;
    private final ProcessContext context;
}
