/*
 * Provides a dialog page that asks for a GitHub login and password and trades them for an API
 * token. createControl builds both fields and registers them with this page as their checker, and
 * checkEditor applies one rule to each. onOk disables the dialog and sends the token request
 * through the executor. It then goes back to the UI thread to either store the token and close, or
 * show an error. The page keeps no token itself; a token it gets is passed straight to the config
 * editor.
 */
package norterex;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class GitHubTokenPage extends WizardPage implements EditorChecker {
	private static final Logger LOG = LoggerFactory.getLogger("norterex.github");
	private final GitHubAccount account;
	private final GitHubConfigEditor repositories;
	private final AccountStore accountStore;
	private final ErrorReporter settings;
	private final HttpClientFactory clientFactory;
	private final Executor executor;
	private final ServerClient serverClient;
	@NotNull
	private final MessageBundle messages;
	private final ProcessContext taskContext;
	private final GitHubConnection2 connection;
	private LabeledTextField accountField;
	private PasswordField passwordField;

	@NotNull
	public static GitHubTokenPage create(
		@NotNull final GitHubAccount account,
		@NotNull final GitHubConfigEditor repositories,
		@NotNull final ErrorReporter settings,
		@NotNull final HttpClientFactory clientFactory,
		@NotNull final AccountStore accountStore,
		@NotNull final Executor executor,
		@NotNull final ServerClient serverClient,
		@NotNull final MessageBundle messages,
		@NotNull final ProcessContext taskContext,
		final GitHubConnection2 connection) {
		return new GitHubTokenPage(account, repositories, connection, settings, clientFactory, accountStore, executor, serverClient, messages, taskContext);
	}

	private GitHubTokenPage(
		@NotNull final GitHubAccount account,
		@NotNull final GitHubConfigEditor repositories,
		@NotNull final GitHubConnection2 connection,
		@NotNull final ErrorReporter settings,
		@NotNull final HttpClientFactory clientFactory,
		@NotNull final AccountStore accountStore,
		@NotNull final Executor executor,
		@NotNull final ServerClient serverClient,
		@NotNull final MessageBundle messages,
		@NotNull final ProcessContext taskContext) {
		super(SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE, "sgGitHubGenerateToken", "Generate a new API token for GitHub", "Authenticate at GitHub and grant access to NorteRex.", taskContext);
		this.connection = connection;
		this.account = account;
		this.repositories = repositories;
		this.accountStore = accountStore;
		this.settings = settings;
		this.clientFactory = clientFactory;
		this.executor = executor;
		this.serverClient = serverClient;
		this.messages = messages;
		this.taskContext = taskContext;
		setTitle("Generate API Token");
		getHeader().setMessage("Authenticate");
	}

	@Override
	public void checkEditor(@NotNull final EditorControl control) throws ValidationException {
		// The identity comparisons give each registered field its own rule; any other control
		// passes without an exception.
		if (control == accountField) {
			if (accountField.getTextOrNull() == null) {
				throw new ValidationException("Please enter your account (login).");
			}
		} else if (control == passwordField) {
			if (Strings.isEmpty(passwordField.getText())) {
				throw new ValidationException("Please enter your password.");
			}
		}
	}

	@Override
	protected void onOk() {
		Preconditions.checkArgument(!connection.getBaseUrl().toString().toLowerCase().contains("github.com"));
		Preconditions.checkArgument(!connection.getApiUrl().toString().toLowerCase().contains("github.com"));
		final String login = accountField.getText();
		// A null password is sent as an empty string.
		final String password = Strings.nullToEmpty(passwordField.getText());
		final Shell shell = getShell();
		// The wait cursor and the disabled header and OK button block a second submit while the
		// request runs; the UI callback below restores all three.
		shell.setCursor(ThreadChecker.getCursor(SWT.CURSOR_WAIT));
		getHeader().setEnabled(false);
		getOkButton().setEnabled(false);
		// The request runs on the executor, not the UI thread; the one-element arrays let the
		// lambda pass the token and message to the UI callback.
		executor.execute(() -> {
			final ApiClient api = new ApiClient(clientFactory, taskContext);
			final String[] token = new String[1];
			final String[] error = new String[1];
			try {
				// A connection is built anew here from the account and the account store; the
				// connection field checked above is not used for the request.
				final GitHubConnection2 connection = GitHubConnectionFactory.create(GitHubTokenPage.this.account, accountStore);
				token[0] = new TokenRequest(connection, GitHubTokenPage.this.settings, api, GitHubTokenPage.this.serverClient, GitHubTokenPage.this.messages, GitHubTokenPage.this.taskContext).fetch(login, password);
			} catch (ApiException e) {
				LOG.error(e.getMessage(), e);
				// After an ApiException the message stays null, so the page shows no error and
				// stays open with its controls enabled again.
				error[0] = null;
			} catch (IOException | RepoException e) {
				LOG.error(e.getMessage(), e);
				// Other I/O and repository failures become a message that names the login and the
				// cause.
				error[0] = "Failed to request token for \'" + login + "\': " + e.getMessage();
			}
			ThreadChecker.runInUi(() -> {
				shell.setCursor(null);
				getHeader().setEnabled(true);
				getOkButton().setEnabled(true);
				// On success the token is saved with a null second value and the base onOk closes
				// the page; on an error the password field is cleared and the message shown.
				if (token[0] != null) {
					repositories.setToken(token[0], null);
					GitHubTokenPage.super.onOk();
				} else if (error[0] != null) {
					passwordField.setText(null);
					setError(error[0], true);
				}
			}, shell);
		});
	}

	@Override
	@NotNull
	protected Control createControl(@NotNull final Composite parent) {
		// The fields are created here, so checkEditor's identity checks compare against these
		// instances; the password starts empty and the layout puts account and password on
		// separate rows.
		final Composite panel = CompositeUtils.createComposite(parent);
		accountField = new LabeledTextField("Account", false, panel);
		passwordField = new PasswordField("Password", panel);
		accountField.setContext(uiContext);
		passwordField.setContext(uiContext);
		final EditorRegistry registry = getEditorRegistry();
		registry.registerCheckingEditor(accountField, this);
		registry.registerCheckingEditor(passwordField, this);
		passwordField.setText(null);
		final LayoutBuilder builder = LayoutBuilder.create(panel);
		builder.newRow();
		builder.margins();
		builder.fill();
		builder.spacing();
		builder.addLabeled(accountField, builder.row(), 1);
		builder.newRow();
		builder.addLabeled(passwordField, builder.row(), 1);
		return panel;
	}
}
