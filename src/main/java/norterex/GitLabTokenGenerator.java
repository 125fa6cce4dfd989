/*
 * A UI action labelled "Generate Token" that opens a modal GitLab token page and hands the
 * resulting token to the TokenConsumer.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class GitLabTokenGenerator extends AbstractAction {
	private final TokenConsumer tokenCallback;
	private final ErrorReporter settings;
	private final HttpClientFactory hostContext;
	private final Executor executor;
	private final ServerClient taskRunner;
	private final ProcessContext parentShell;

	public GitLabTokenGenerator(@NotNull TokenConsumer tokenCallback, @NotNull ErrorReporter settings, @NotNull HttpClientFactory hostContext, @NotNull Executor executor, @NotNull ServerClient taskRunner, @NotNull ProcessContext parentShell) {
		super();
		this.tokenCallback = tokenCallback;
		this.settings = settings;
		this.hostContext = hostContext;
		this.executor = executor;
		this.taskRunner = taskRunner;
		this.parentShell = parentShell;
		this.setText("Generate Token");
	}

	@Override
	protected void perform() {
		// Token generation always targets the HTTPS GitLab host.
		GitLabHost host = GitLabHost.forProtocol(Protocol.HTTPS);
		(new HostingTokenPage((Function<Integer, String>) (limit) -> {
			return GitLabClient.formatLimit(limit.intValue());
		}, (pair, page) -> {
			// Each generation attempt builds a new ApiClient from the stored factory and
			// ProcessContext.
			return GitLabClient.generateToken(pair, ((Integer) page).intValue(), host, this.taskRunner, this.settings, new ApiClient(this.hostContext, this.parentShell), this.parentShell);
		}, (Consumer<String>) (token) -> {
			this.tokenCallback.onTokenGenerated(token);
		}, this.executor, "GitLab", this.parentShell)).show(DialogMode.MODAL);
	}
}
