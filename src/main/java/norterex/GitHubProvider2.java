/*
 * Adapts GitHub accounts to the generic HostingProvider contract. The static create factory stores
 * five shared services. Every editor, panel, connection and picker session built here gets those
 * same stored instances. checkConnection and connect both build a GitHubConnection from
 * GitHubConnectionFactory, the account token and a new ApiClient bound to the given
 * ProcessContext. getStore describes the table layout, supports matches remote URLs by their text,
 * and isAvailable reports false.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

public final class GitHubProvider2 implements HostingProvider<GitHubAccount, GitHubProvider, GitHubSettings> {

    /**
     * Holds an ErrorReporter, which is passed on to every editor, panel and connection built here.
     */
    final ErrorReporter settings;
    private final HttpClientFactory clientFactory;
    final AccountStore accountStore;
    final ServerClient serverClient;
    @NotNull
    final MessageBundle messages;

    /**
     * This is the only way to build an instance, since the constructor is private; the arguments
     * are stored without further checks.
     */
    public static GitHubProvider2 create(@NotNull final ErrorReporter settings, @NotNull final HttpClientFactory clientFactory,
                                  @NotNull final AccountStore accountStore, @NotNull final ServerClient serverClient,
                                  @NotNull final MessageBundle messages) {
        return new GitHubProvider2(settings, clientFactory, accountStore, serverClient, messages);
    }

    private GitHubProvider2(@NotNull final ErrorReporter settings, @NotNull final HttpClientFactory clientFactory,
                           @NotNull final AccountStore accountStore, @NotNull final ServerClient serverClient,
                           @NotNull final MessageBundle messages) {
        this.settings = settings;
        this.clientFactory = clientFactory;
        this.accountStore = accountStore;
        this.serverClient = serverClient;
        this.messages = messages;
    }

    @Override
    @NotNull
    public String getName() {
        return "github";
    }

    @Override
    @NotNull
    public String getLabel(final boolean full) {
        return "GitHub";
    }

    @Override
    @NotNull
    public String describeAccount(@NotNull final GitHubAccount account) {
        // Any non-null root URL makes the account read "GitHub Enterprise"; a null root URL makes
        // it read "github.com".
        return account.getRootUrl() != null ? "GitHub Enterprise" : "github.com";
    }

    @Override
    @NotNull
    public RepositoryActions createEditor(
        final boolean googleAppsMode,
        final boolean savePasswords,
        @NotNull final Collection configurations,
        @NotNull final Executor taskRunner,
        @NotNull final ProcessContext uiContext) {
        return new GitHubConfigEditor(googleAppsMode, savePasswords, settings,
            clientFactory, accountStore, configurations, taskRunner, serverClient, messages, uiContext);
    }

    @Override
    public HostingProviderPanelFactory createPanel(@NotNull final GitHubProvider provider, @NotNull final RepositorySpec repo,
                                          @NotNull final HostingProviderStore hosting) {
        return new BitbucketRefreshFetcher(provider, settings, clientFactory, accountStore, serverClient, repo, messages);
    }

    @Override
    public void checkConnection(@NotNull final GitHubAccount account, @NotNull final ProcessContext taskContext) throws IOException, RepoException {
        // Fails unless it is called off the UI thread, because both queries below go through the
        // HTTP client.
        ThreadChecker.checkBackgroundThread();
        // The token must be non-null; it is cast to String and becomes the connection's login
        // argument.
        final String login = (String) Preconditions.checkNotNull((Object) account.getToken());
        final GitHubConnection2 connection = GitHubConnectionFactory.create(account, accountStore);
        final GithubUserQuery query = new GithubUserQuery(new GitHubConnection(connection, login, settings, new ApiClient(clientFactory, taskContext), serverClient, messages, taskContext));
        // Copies the viewer login fetched from the server onto the account.
        account.setAccount(query.fetchViewerLogin());
        // The result is discarded, so this call only checks that repositories can be listed with
        // the token; any IOException or RepoException it throws reaches the caller.
        query.queryUserRepositories();
    }

    /**
     * @return the connection to the account's server with its token
     * @throws RepoException if the license doesn't cover the server
     */
    @NotNull
    GitHubConnection connect(@NotNull final GitHubAccount account, @NotNull final ProcessContext context) throws RepoException {
        // Each call builds a new ApiClient bound to the given context, so connections share the
        // factory and store but not the client.
        return new GitHubConnection(GitHubConnectionFactory.create(account, accountStore), Preconditions.checkNotNull(account.getToken()), settings,
                                    new ApiClient(clientFactory, context), serverClient, messages, context);
    }

    @Override
    @NotNull
    public ActivationResult getStore() {
        // Builds one column for the wide layout and two for the narrow one, and each column keeps
        // a reference back to this provider.
        final List large = new ArrayList<>();
        large.add(new RepositoryNameColumn(this, "Repository"));
        final List narrow = new ArrayList<>();
        narrow.add(new NameColumn2(this, "Name"));
        narrow.add(new OwnerColumn2(this, "Owner"));
        return new ActivationResult(large, narrow, 2);
    }

    @Override
    @NotNull
    public HostingProvider2 createSession(@NotNull final ProcessContext api) {
        return new RepositoryPickerImpl(this, new ApiClient(clientFactory, api), api);
    }

    @Override
    public void loadAccount(@NotNull final GitHubProvider provider, @NotNull final Output output) {
        // Writes only the provider's account value to the output.
        output.write(provider.getAccount());
    }

    @Override
    @NotNull
    public GitHubAccount createAccount(@NotNull final Object root) {
        return new GitHubAccount(root);
    }

    @Override
    @NotNull
    public RemoteConfigAdapter createSettings(@NotNull final RepositorySpec repo) {
        // The only difference from createSettingsFrom is that null is passed here in place of
        // stored preferences.
        return new GitHubProvider(null, repo);
    }

    @Override
    @NotNull
    public RemoteConfigAdapter createSettingsFrom(@NotNull final Preferences preferences, @NotNull final RepositorySpec repo) {
        return new GitHubProvider(preferences, repo);
    }

    @Override
    public boolean hasSameParameters(@NotNull final GitHubSettings s1, @NotNull final GitHubSettings s2) {
        // Objects.equals treats two null root URLs as equal, so two github.com settings for the
        // same account match.
        return Objects.equals(s1.getAccount(), s2.getAccount())
            && Objects.equals(s1.getRootUrl(), s2.getRootUrl());
    }

    @Override
	public boolean supports(@NotNull final RemoteUrl url) {
        // The match ignores case, so a formatted URL with a mixed-case GitHub.com host is
        // lowercased, contains "github.com" and is supported; a null format result is rejected.
        final String formatted = url.format(true);
		return formatted != null && formatted.toLowerCase().contains("github.com");
    }

	@Override
	public boolean isAvailable() {
		// Returns false unconditionally, whatever services were passed to create.
		return false;
	}
}
