/*
 * Builds the GitLab account panel and moves values between its widgets and GitLabSettings.
 * createControl makes the widgets, so it has to run before any other method that touches them.
 * removeRepository writes the widgets into the settings, splitting the server URL into a
 * scheme-and-host URL and a separate path. refreshRepository joins them back into the URL field.
 * Validation of the URL and token fields is registered in setSelection and done in checkEditor.
 * The token generator hands its result back through onTokenGenerated.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The GitLab part of the account dialogs: the server URL, the token (typed, or generated through the browser) and the
 * protocol to clone with.
 */
final class GitLabEditor implements EditorChecker, TokenConsumer, RepositoryActions<GitLabSettings> {

  /**
   * When true, the server URL field is read-only and keeps its default.
   */
  private final boolean hideProviderSettings;
  private final ErrorReporter reporter;
  private final HttpClientFactory httpClientFactory;
  private final Executor executor;
  private final ServerClient serverClient;
  private final ProcessContext context;
  private LabeledTextField urlField;
  private PasswordField tokenField;
  private Button generateButton;
  private CheckBox sshCheckbox;
  private CheckBox oauthCheckbox;

  GitLabEditor(boolean hideProviderSettings, @NotNull AccountStore license, @NotNull ErrorReporter reporter, @NotNull HttpClientFactory httpClientFactory,
               @NotNull Executor executor, @NotNull ServerClient serverClient, @NotNull ProcessContext context) {
    this.hideProviderSettings = hideProviderSettings;
    this.reporter = reporter;
    this.httpClientFactory = httpClientFactory;
    this.executor = executor;
    this.serverClient = serverClient;
    this.context = context;
  }

  @NotNull
  @Override
  public Control createControl(@NotNull PageHost host, @NotNull Composite parent) {
    final Composite panel = CompositeUtils.createComposite(parent);
    urlField = new LabeledTextField("Server URL", false, panel);
    // The field starts with the HTTPS GitLab host URL.
    urlField.setText(GitLabHost.forProtocol(Protocol.HTTPS).getUrl());
    urlField.setEditable(!hideProviderSettings);
    tokenField = new PasswordField("Token", panel);
    tokenField.fillHorizontal();
    // The generator receives this editor as its TokenConsumer, so a generated token lands in the
    // token field.
    generateButton = ButtonFactory.create(new GitLabTokenGenerator(this, reporter, httpClientFactory, executor, serverClient, context), panel);
    sshCheckbox = new CheckBox("Use SSH instead of HTTPS to access repositories", panel);
    (oauthCheckbox = new CheckBox("Use OAuth token for repository authentication (instead of password)", panel)).setSelected(true);
    DependencyUtils.addDependents(sshCheckbox, true, new Dependency[]{DependencyUtils.createDependency(oauthCheckbox)});

    final LayoutBuilder layout = LayoutBuilder.create(panel);
    layout.setParent(0, host);
    layout.addLabeled(urlField, layout.newRow(), 0);
    layout.addLabeled(tokenField, layout.newRow(), 0);
    layout.add(generateButton, layout.newRow(), 2, Alignment.FILL, Alignment.BEGIN);
    layout.add(sshCheckbox, layout.newRow(), 0, 1, 3);
    layout.add(oauthCheckbox, layout.newRow(), 0, 1, 3);
    return panel;
  }

  @Override
  public void setInput(@NotNull PageContext page) {
    urlField.setInput(page);
    tokenField.setInput(page);
    page.addControl(generateButton);
    sshCheckbox.setInput(page);
    oauthCheckbox.setInput(page);
  }

  @Override
  public void setSelection(@NotNull EditorRegistry registry) {
    registry.registerCheckingEditor(urlField, this);
    registry.registerCheckingEditor(tokenField, this);
  }

  @Override
  public void checkEditor(@NotNull EditorControl editor) throws ValidationException {
    // Each editor is checked only against its own rule. The URL must parse to an http or https URL
    // with a host, and the token must not be empty.
    if (editor == urlField && parseServer() == null) {
      throw new ValidationException(urlField.getControl(), "sgGitLabInvalidUrl", "Please enter the server's http or https URL.", "For example https://gitlab.com/");
    }
    if (editor == tokenField && tokenField.getTextOrNull() == null) {
      throw new ValidationException(tokenField.getControl(), "sgGitLabInvalidToken", "Please enter a token.",
                                    "Please enter a personal access token or use 'Generate Token' to generate one.");
    }
  }

  @Override
  public void prepareRepository(@NotNull GitLabSettings settings) throws ValidationException {
    // Both fields are validated before anything is written, so a bad entry throws and leaves the
    // settings untouched.
    checkEditor(urlField);
    checkEditor(tokenField);
    removeRepository(settings);
  }

  @Override
  public void removeRepository(@NotNull GitLabSettings settings) {
    final RemoteUrl server = parseServer();
    // If the URL doesn't parse, url and path keep their old values, but the token and both options
    // are still written.
    if (server != null) {
      // Only scheme and host (with port) go into the URL. The rest goes into path, which
      // GitLabClient puts between the host URL and api/v4/.
      settings.setUrl(RemoteUrl.parse(server.getScheme() + "://" + server.getHost(true)));
      settings.setPath(server.getPath(true));
    }
    settings.setToken(tokenField.getTextOrNull());
    settings.setUseSshUrl(sshCheckbox.isSelected());
    settings.setUseOAuthRepositoryAuthentication(oauthCheckbox.isSelected());
  }

  @Override
  public void refreshRepository(@NotNull GitLabSettings settings) {
    final RemoteUrl url = settings.getUrl();
    if (url != null) {
      // This is the reverse of removeRepository: a slash is ensured after the host URL, then the
      // stored path is appended.
      urlField.setText(Strings.withTrailing(url.format(false), '/') + settings.getPath());
    }
    tokenField.setText(settings.getToken());
    sshCheckbox.setSelected(settings.useSshUrl());
    oauthCheckbox.setSelected(settings.isUseOAuthRepositoryAuthentication());
  }

  @Override
  public void runInBackground(GitLabSettings settings, Runnable task) {
    // The task runs at once on the calling thread.
    task.run();
  }

  @Override
  public void onTokenGenerated(String token) {
    tokenField.setText(token);
  }

  @Nullable
  private RemoteUrl parseServer() {
    final String text = urlField.getTextOrNull();
    final RemoteUrl url = text != null ? RemoteUrl.parse(text) : null;
    // Only http and https URLs with a host are accepted. Anything else yields null, which
    // checkEditor reports as an invalid URL.
    return url != null && url.getHost(false) != null && ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) ? url : null;
  }
}
