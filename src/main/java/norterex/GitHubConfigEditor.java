/*
 * Builds and drives the settings form for a GitHub account: a token field with a generate button,
 * SSH and OAuth checkboxes, and, unless hidden, an enterprise section with a server URL and a
 * client certificate. createControl must run first, because it creates every widget the other
 * methods read. setInput and setSelection then bind those widgets to the page and register this
 * object as their checker. applyConfiguration copies an account into the widgets,
 * fillConfiguration copies them back, and validateConfiguration checks the form before filling. A
 * new account without a root URL, created while another such GitHub configuration exists, first
 * goes through a confirmation dialog.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.Executor;

import com.syntevo.norterex.Icons;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GitHubConfigEditor implements EditorChecker, RepositoryActions {
	/**
	 * When true, createControl builds no enterprise widgets, so enterpriseCheckbox, rootUrlField
	 * and the certificate fields stay null, and the methods below guard on that.
	 */
	private final boolean hideEnterprise;
	private final boolean showAppSettingsLink;
	private final ErrorReporter settings;
	private final HttpClientFactory context;

	private final AccountStore license;

	/**
	 * Raw collection of existing configurations; confirmAnotherConfiguration iterates it as
	 * RemoteDescriptor items to find another github.com setup.
	 */
	private final Collection configurations;

	private final Executor executor;
	private final ServerClient taskRunner;
	@NotNull
	private final MessageBundle uiContext;
	private final ProcessContext parentShell;

	private PasswordField tokenField;
	@Nullable
	private String refreshToken;
	private Button generateTokenButton;
	private LabeledTextField rootUrlField;
	/**
	 * Package-visible so GitHubEnterpriseEnabler can read its selection; it stays null when the
	 * enterprise section is hidden.
	 */
	CheckBox enterpriseCheckbox;
	private PathChooser certificateChooser;
	private PasswordField certificatePasswordField;
	private CheckBox sshCheckbox;
	private CheckBox oauthCheckbox;

	public GitHubConfigEditor(boolean hideEnterprise, boolean showAppSettingsLink, @NotNull ErrorReporter settings, @NotNull HttpClientFactory context, @NotNull AccountStore license, @NotNull Collection configurations, @NotNull Executor executor, @NotNull ServerClient taskRunner, @NotNull MessageBundle uiContext, @NotNull ProcessContext parentShell) {
		this.hideEnterprise = hideEnterprise;
		this.showAppSettingsLink = showAppSettingsLink;
		this.settings = settings;
		this.context = context;
		this.license = license;
		this.configurations = configurations;
		this.executor = executor;
		this.taskRunner = taskRunner;
		this.uiContext = uiContext;
		this.parentShell = parentShell;
	}

	@Override
	public void checkEditor(@NotNull EditorControl editor) throws ValidationException {
		if (editor == this.tokenField && !this.tokenField.isOptional() && this.tokenField.getTextOrNull() == null) {
			throw new ValidationException("Please enter the API token.");
		} else {
			if (this.enterpriseCheckbox != null && this.enterpriseCheckbox.isSelected()) {
				if (editor == this.rootUrlField) {
					if (this.rootUrlField.getTextOrNull() == null) {
						throw new ValidationException("Please enter the root URL of your GitHub Enterprise server.");
					}
				} else if (this.certificateChooser != null && editor == this.certificateChooser.getEditor()) {
					Path certificate = this.certificateChooser.getPath();
					// A null path passes because the certificate is optional, but
					// Files.isRegularFile is false both for directories and for paths that don't
					// exist, so either of those is rejected.
					if (certificate != null && !Files.isRegularFile(certificate)) {
						throw new ValidationException("The provided SSL client certificate path is invalid.");
					}
				}
			}

		}
	}

	public void applyConfiguration(@NotNull GitHubAccount account) {
		this.tokenField.setText(account.getToken());
		this.refreshToken = account.getRefreshToken();
		this.sshCheckbox.setSelected(account.useSshUrl());
		this.oauthCheckbox.setSelected(account.isUseOAuthRepositoryAuthentication());
		RemoteUrl rootUrl = account.getRootUrl();
		// The enterprise fields are filled only when the widgets exist and the account has a root
		// URL; otherwise the checkbox is just cleared, and the URL and certificate fields keep
		// their previous text.
		if (this.enterpriseCheckbox != null && rootUrl != null && this.rootUrlField != null) {
			this.enterpriseCheckbox.setSelected(true);
			this.rootUrlField.setText(rootUrl.toString());
			// certificateChooser is non-null here because createEnterpriseControls creates it
			// together with rootUrlField.
			this.certificateChooser.setPath(account.getSslClientCertificate());
			this.certificatePasswordField.setText(account.getSslClientCertificatePassword());
		} else if (this.enterpriseCheckbox != null) {
			this.enterpriseCheckbox.setSelected(false);
		}

	}

	@Override
	@NotNull
	public Control createControl(@NotNull PageHost context, @NotNull Composite parent) {
		Composite panel = CompositeUtils.createComposite(parent);
		this.tokenField = new PasswordField("Token", panel);
		this.tokenField.fillHorizontal();
		// The generate button's action gets this editor along with every service the editor was
		// constructed with.
		this.generateTokenButton = ButtonFactory.create(new GitHubTokenAction(this, this.settings, this.context, this.license, this.executor, this.taskRunner, this.uiContext, this.parentShell), panel);
		this.sshCheckbox = new CheckBox("Use SSH instead of HTTPS to access repositories", panel);
		this.oauthCheckbox = new CheckBox("Use OAuth token for repository authentication (instead of password)", panel);
		// OAuth repository authentication starts selected, so a fresh form defaults to it until
		// applyConfiguration overrides it.
		this.oauthCheckbox.setSelected(true);
		DependencyUtils.addDependents(this.sshCheckbox, true, new Dependency[] {DependencyUtils.createDependency(this.oauthCheckbox)});
		Control enterpriseControl;
		if (this.hideEnterprise) {
			enterpriseControl = null;
		} else {
			HintSupport hint = new HintSupport();
			this.enterpriseCheckbox = new CheckBox("Use a GitHub Enterprise instance", hint, panel);
			// Without a commercial license the checkbox is disabled with an explanatory hint, and
			// createEnterpriseControls returns an empty panel, so rootUrlField and the certificate
			// fields stay null.
			if (!this.license.getType().isCommercial()) {
				hint.setHint("This option only is available for commercial licenses.");
				this.enterpriseCheckbox.setEnabled(false);
			}

			ControlEnabler enterpriseEnabler = new GitHubEnterpriseEnabler(this);
			// Each checkbox change re-evaluates the enabler, which enables or disables the
			// enterprise panel attached just below.
			this.enterpriseCheckbox.addChangeListener((e) -> {
				enterpriseEnabler.refresh(this.enterpriseCheckbox.isSelected());
			});
			enterpriseControl = this.createEnterpriseControls(panel);
			enterpriseEnabler.attach(enterpriseControl);
		}

		LayoutBuilder layoutBuilder = LayoutBuilder.create(panel);
		layoutBuilder.setParent(0, context);
		layoutBuilder.setCompact();
		layoutBuilder.setTight();
		layoutBuilder.addLabeled(this.tokenField, layoutBuilder.row(), 0);
		layoutBuilder.newRow();
		layoutBuilder.add(LabelFactory.createLabel("The token may either be an autogenerated OAuth-token (use 'Generate Token' below) or a 'personal access token' which you can generate yourself in your GitHub account settings.", ThreadChecker.getTheme().getDefaultFont(), 500, panel), layoutBuilder.row(), 2);
		layoutBuilder.newRow();
		layoutBuilder.add(this.generateTokenButton, layoutBuilder.row(), 2, Alignment.FILL, Alignment.BEGIN);
		// The settings link label appears only when requested and when the connection isn't
		// limited to the cloud.
		if (this.showAppSettingsLink && !GitHubConnection2.isCloudOnly()) {
			layoutBuilder.newRow();
			layoutBuilder.add(LabelFactory.createLabel("You can review the GitHub application settings [" + GitHubConnection2.formatLink(GitHubConnection2.getAppSettingsUrl(Protocol.HTTPS)) + " here].", ThreadChecker.getTheme().getDefaultFont(), 500, panel, new DialogAction()), layoutBuilder.row(), 2);
		}

		layoutBuilder.addGap();
		layoutBuilder.add(this.sshCheckbox, layoutBuilder.row(), 0, 1, 3);
		layoutBuilder.newRow();
		layoutBuilder.add(this.oauthCheckbox, layoutBuilder.row(), 0, 1, 3);
		// If the enterprise section is hidden, a hint label pointing to the Preferences takes its
		// place in the layout.
		if (this.enterpriseCheckbox != null && enterpriseControl != null) {
			layoutBuilder.addGap();
			layoutBuilder.add(this.enterpriseCheckbox, layoutBuilder.row(), 0, 1, 3);
			layoutBuilder.add(enterpriseControl, layoutBuilder.newRow(), 0, 1, 3);
		} else {
			layoutBuilder.addGap();
			layoutBuilder.add(LabelFactory.createLabel("GitHub Enterprise instances can be configured in the Preferences, later.", ThreadChecker.getTheme().getDefaultFont(), 400, panel), layoutBuilder.row(), 2);
		}

		return panel;
	}

	@Override
	public void setInput(@NotNull PageContext binder) {
		this.tokenField.setInput(binder);
		binder.addControl(this.generateTokenButton);
		this.sshCheckbox.setInput(binder);
		this.oauthCheckbox.setInput(binder);
		if (this.enterpriseCheckbox != null) {
			this.enterpriseCheckbox.setInput(binder);
		}

		if (this.rootUrlField != null) {
			this.rootUrlField.setInput(binder);
			binder.addControl(this.certificateChooser.getControl());
			this.certificatePasswordField.setInput(binder);
		}

	}

	public void validateConfiguration(@NotNull GitHubAccount account) throws ValidationException {
		if (this.enterpriseCheckbox != null && this.enterpriseCheckbox.isSelected() && this.rootUrlField.getText().toLowerCase().contains("github.com")) {
			throw new ValidationException(this.rootUrlField.getControl(), "sgGitHubSettingsInvalidRootUrl", "A GitHub Enterprise instance can't be located at 'github.com'.", "Do you mean to configure a corporate GitHub account instead? If so, unselect 'Use a GitHub Enterprise instance' and go ahead.");
		} else {
			try {
				this.checkEditor(this.tokenField);
			} catch (ValidationException ex) {
				throw new ValidationException(this.tokenField.getControl(), "sgGitHubSettingsInvalidApiToken", ex.getMessage(), "Enter the API token for " + Product.getName() + " to access GitHub.");
			}

			this.fillConfiguration(account);
		}
	}

	/**
	 * Non-enterprise forms clear the root URL, certificate and password on the account, so
	 * switching back from enterprise leaves no stale server data.
	 */
	public void fillConfiguration(@NotNull GitHubAccount account) {
		String token = this.tokenField.getTextOrNull();
		// the refresh token is only kept for OAuth tokens ("gho_" prefix)
		account.setToken(token, token != null && token.startsWith("gho_") ? this.refreshToken : null);
		account.setUseSshUrl(this.sshCheckbox.isSelected());
		account.setUseOAuthRepositoryAuthentication(this.oauthCheckbox.isSelected());
		if (this.enterpriseCheckbox != null && this.enterpriseCheckbox.isSelected() && this.rootUrlField != null) {
			account.setRootUrl(RemoteUrl.parse(this.rootUrlField.getText()));
			if (this.certificateChooser != null) {
				account.setSslClientCertificate(this.certificateChooser.getPath());
				account.setSslClientCertificatePassword(this.certificatePasswordField.getTextOrNull());
			}
		} else {
			account.setRootUrl((RemoteUrl) null);
			account.setSslClientCertificate((Path) null);
			account.setSslClientCertificatePassword((String) null);
		}

	}

	@Override
	public void setSelection(@NotNull EditorRegistry registry) {
		registry.registerCheckingEditor(this.tokenField, this);
		if (this.enterpriseCheckbox != null) {
			registry.registerCheckingEditor(this.enterpriseCheckbox, this);
		}

		if (this.rootUrlField != null) {
			registry.registerCheckingEditor(this.rootUrlField, this);
			registry.registerCheckingEditor(this.certificateChooser.getEditor(), this);
			registry.registerCheckingEditor(this.certificatePasswordField, this);
		}

	}

	public void checkDuplicateThen(GitHubAccount account, Runnable action) {
		confirmAnotherConfiguration(account, action);
	}

	/**
	 * Fills a fresh account from the form, then checks only the root URL editor, not the token. On
	 * success the callback receives the account. On failure an error dialog shows the message, and
	 * the callback is not called.
	 */
	void validateAndSave(@NotNull final TokenCallback2 callback) {
		GitHubAccount account = new GitHubAccount(new Object());
		this.fillConfiguration(account);

		try {
			if (this.rootUrlField != null) {
				this.checkEditor(this.rootUrlField);
			}

			callback.success(account);
		} catch (ValidationException ex) {
			Dialogs.showError("sgGitHubInvalidRootUrl", "GitHub", "The configuration is invalid.", ex.getMessage(), false, this.parentShell, new ThemeComponent[0]);
		}

	}

	public void setToken(@Nullable String token, @Nullable String refreshToken) {
		// Calls arriving after the form's control is disposed are dropped, so neither the token
		// text nor the refresh token changes then.
		if (!this.tokenField.getControl().isDisposed()) {
			this.tokenField.setText(token);
			this.refreshToken = refreshToken;
		}

	}

	/**
	 * Accounts with a root URL run the action at once. Otherwise the other configurations are
	 * scanned by reference, skipping the account itself. For example, when editing cloud account A
	 * alone the action runs, but if cloud account B also exists a confirmation dialog is built.
	 */
	private void confirmAnotherConfiguration(GitHubAccount account, Runnable action) {
		if (account.getRootUrl() != null) {
			action.run();
		} else {
			// look for another configuration for github.com (one without root URL)
			boolean hasGithubCloudAccount = false;
			for (RemoteDescriptor configuration : (Collection<RemoteDescriptor>) this.configurations) {
				if (configuration != account && configuration instanceof GitHubSettings && ((GitHubSettings) configuration).getRootUrl() == null) {
					hasGithubCloudAccount = true;
				}
			}

			if (!hasGithubCloudAccount) {
				action.run();
			} else {
				// The dialog is built later on the UI thread, and the caller's action is handed to
				// it wrapped in ContinueAction instead of being run here.
				ThreadChecker.runLater(() -> {
					ConfirmationDialog dialog = new ConfirmationDialog(Icons.QUESTION, "sgGitHubSettingsCreateAnotherConfiguration", "Add Hosting Provider", "Do you really want to create another GitHub configuration?", "You are about to create another configuration for github.com what is usually causing problems with authentication.\n\nRefer to the [https://docs.example/NorteRex/Latest/GitHub-integration.html#authenticating-with-two-or-more-accounts documentation] for details on this problem and how to configure your system properly for multiple GitHub accounts.", "Create", ButtonLabels.cancel(), false, this.parentShell);
					dialog.setOptions(new DialogOptions(false, false, false), DialogButtons.DEFAULT);
					dialog.addAction(new ContinueAction(this, action));
				});
			}
		}

	}

	private Control createEnterpriseControls(Composite parent) {
		Composite panel = CompositeUtils.createComposite(parent);
		// Returning the empty panel for non-commercial licenses is what leaves rootUrlField and
		// the certificate fields null.
		if (!this.license.getType().isCommercial()) {
			return panel;
		} else {
			this.rootUrlField = new LabeledTextField("Server URL", false, panel);
			Composite certificateControl = this.createCertificateControls(panel);
			LayoutBuilder layoutBuilder = LayoutBuilder.create(panel);
			layoutBuilder.setIndent();
			layoutBuilder.setWide();
			layoutBuilder.setCompact();
			layoutBuilder.setTight();
			layoutBuilder.newRow();
			layoutBuilder.addLabeled(this.rootUrlField, layoutBuilder.row(), 1);
			layoutBuilder.addGap();
			layoutBuilder.add(certificateControl, layoutBuilder.row(), 1, 1, 3);
			return panel;
		}
	}

	private Composite createCertificateControls(Composite parent) {
		Composite panel = CompositeUtils.createComposite(parent);
		String keyFileDescription = "Select Private Key File";
		// The chooser uses no file filter, so any file can be picked as the client certificate.
		this.certificateChooser = PathChooser.create("Client Certificate", ChooserOptions.create((FileFilter) null, new InitialPath("Select Private Key File"), "Select Private Key File"), this.parentShell, panel);
		this.certificatePasswordField = new PasswordField("Certificate Password", panel);
		LayoutBuilder layoutBuilder = LayoutBuilder.create(panel);
		layoutBuilder.setIndent();
		layoutBuilder.setWide();
		layoutBuilder.setCompact();
		layoutBuilder.setTight();
		layoutBuilder.add("Optional SSL configuration", layoutBuilder.row(), 0, 1, 4);
		layoutBuilder.newRow();
		layoutBuilder.add(this.certificateChooser, layoutBuilder.row(), 1);
		layoutBuilder.newRow();
		layoutBuilder.addLabeled(this.certificatePasswordField, layoutBuilder.row(), 1);
		return panel;
	}

	@Override
	public void runInBackground(RemoteSettings account, Runnable runnable) {
		this.checkDuplicateThen((GitHubAccount) account, runnable);
	}

	@Override
	public void refreshRepository(@NotNull RemoteSettings account) {
		this.applyConfiguration((GitHubAccount) account);
	}

	@Override
	public void removeRepository(@NotNull RemoteSettings account) {
		this.fillConfiguration((GitHubAccount) account);
	}

	@Override
	public void prepareRepository(@NotNull RemoteSettings account) throws ValidationException {
		this.validateConfiguration((GitHubAccount) account);
	}
}
