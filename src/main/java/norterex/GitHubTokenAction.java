/*
 * Provides the action that saves the GitHub hosting configuration and then opens a page for
 * getting an API token. perform passes a callback to the config editor's validateAndSave. The
 * callback opens the browser-based HostingTokenPage when no root URL is set or when enterprise
 * OAuth is on. Otherwise it opens the login-and-password GitHubTokenPage. Both pages use the
 * collaborators given to the constructor, and a token they obtain is stored through the editor's
 * setToken.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class GitHubTokenAction extends AbstractAction {

    private final GitHubConfigEditor       hosting;
    private final ErrorReporter   settings;
    private final HttpClientFactory clientFactory;
    private final AccountStore accountStore;
    private final Executor                 uiExecutor;
    private final ServerClient       serverClient;
    @NotNull
    private final MessageBundle messages;
    private final ProcessContext taskContext;

    public GitHubTokenAction(@NotNull final GitHubConfigEditor hosting,
                             @NotNull final ErrorReporter settings,
                             @NotNull final HttpClientFactory clientFactory,
                             @NotNull final AccountStore accountStore,
                             @NotNull final Executor uiExecutor, @NotNull final ServerClient serverClient,
                             @NotNull final MessageBundle messages, @NotNull final ProcessContext taskContext) {
        this.hosting = hosting;
        this.settings = settings;
        this.clientFactory = clientFactory;
        this.accountStore = accountStore;
        this.uiExecutor = uiExecutor;
        this.serverClient = serverClient;
        this.messages = messages;
        this.taskContext = taskContext;
        setText("Generate Token");
    }

    @Override
    protected void perform() {
        // The page is built only inside this callback, from the config that validateAndSave
        // supplies; with no root URL, a default HTTPS connection is used.
        hosting.validateAndSave(config -> {
            final RemoteUrl url = config.getRootUrl();
            final WizardPage page;
			if (url == null) {
                page = createPage(GitHubConnection2.create(Protocol.HTTPS));
            } else {
                final GitHubConnection2 connection = GitHubConnection2.create(url, null, null, null, Protocol.HTTPS);
                // For a configured root URL, enterprise OAuth selects the browser flow; otherwise
                // the config itself is passed as the account to the password-based page.
                page = GitHubConnection2.isEnterpriseOAuth() ? createPage(connection)
                      : GitHubTokenPage.create(config, hosting, settings, clientFactory, accountStore, uiExecutor, serverClient, messages, taskContext, connection);
            }
            page.show(DialogMode.DEFAULT);
        });
    }

    @NotNull
    private HostingTokenPage createPage(final GitHubConnection2 connection) {
        // Wires the three OAuth steps: the number the callback server reports is turned into the
        // authorization URL, the received code is exchanged for a token through a new ApiClient,
        // and the resulting pair's first and second values are handed to setToken.
        return new HostingTokenPage(
            (Function<Integer, String>) integer -> TokenRequest.buildAuthorizationUrl(connection, integer.intValue()),
            (code, port) -> TokenRequest.exchangeToken(code, connection, serverClient, settings, new ApiClient(clientFactory, taskContext), taskContext),
            (Consumer<Pair>) pair -> hosting.setToken((String) pair.first, (String) pair.second),
            uiExecutor, "GitHub", taskContext
        );
    }
}
