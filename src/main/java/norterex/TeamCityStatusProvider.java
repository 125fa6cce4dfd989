/*
 * Reports TeamCity builds as commit statuses. create returns null unless the layout, its config
 * and a TeamCity config derived from them are all present. Each queryStatuses call obtains a token
 * credential and builds a new TeamCityClient. It then fetches builds for the commits' hashes and
 * groups the entries by commit id. No client or lock is shared between calls.
 */
package norterex;

import java.io.IOException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TeamCityStatusProvider implements StatusProvider {

    @Nullable
    public static TeamCityStatusProvider create(@Nullable GraphLayout layout, @NotNull IntegrationServices services, @NotNull ProcessContext processContext) {
        if (layout == null) {
            return null;
        }
        Config2 config = layout.getConfig();
        if (config == null) {
            return null;
        }
        TeamCityConfig teamCityConfig = TeamCityConfig.create(config, services.getConnectionSettings());
        if (teamCityConfig == null) {
            return null;
        }
        return new TeamCityStatusProvider(teamCityConfig, services, processContext);
    }

    private TeamCityStatusProvider(TeamCityConfig teamCityConfig, IntegrationServices services, ProcessContext processContext) {
        this.config = teamCityConfig;
        this.services = services;
        this.context = processContext;
    }

    @Override
    @NotNull
    public RemoteUrl getWebUrl() {
        return this.config.getUrl();
    }

    @Override
    @NotNull
    public Pair queryStatuses(@NotNull Set commits, @NotNull Set set, @NotNull RepoMonitor repoMonitor) throws RepoException {
        // The credentials are keyed by the host of the configured URL and use token-only
        // authentication.
        CredentialsRequest credentials = new CredentialsRequest(HostKeys.fromUrl(this.config.getUrl().toString()), "Teamcity", AuthType.token, this.services.getAccountStore(), this.context);
        if (!credentials.obtain()) {
            throw new CancelException();
        }
        // A new client is created for every query, with a connection context derived from the
        // process context.
        final var connection = new TeamCityClient(credentials, this.config, this.services.getConnectionSettings(), this.services.createConnectionContext(this.context));
        try {
            // Commit ids are converted to hashes before the builds are requested.
            var statuses = connection.fetchBuilds(Lists.transform(commits, false, CommitIds::toHash));
            MultiValueMap multiValueMap = MultiValueMap.create();
            // Each entry is filed under its commit id, which the entry takes from its build.
            statuses.stream().map(build -> new TeamCityStatusEntry(this, build)).forEach(entry -> multiValueMap.put(entry.getCommitId(), entry));

            // The second map of the pair is always empty for TeamCity.
            return new Pair(multiValueMap, MultiValueMap.create());
        }
        catch (IOException ioException) {
            throw new RepoException(ioException);
        }
        catch (ApiException apiException) {
            throw new CancelException(apiException);
        }
    }

    /**
     * Success, failure and pending map directly; every other status, known or not, becomes other.
     */
    static StatusState toStatusState(@NotNull TeamCityStatus status) {
        if (status == TeamCityStatus.success) {
            return StatusState.success;
        }
        if (status == TeamCityStatus.failure) {
            return StatusState.failure;
        }
        if (status == TeamCityStatus.pending) {
            return StatusState.pending;
        }
        return StatusState.other;
    }

    private final TeamCityConfig config;
    private final IntegrationServices services;
    private final ProcessContext context;
}
