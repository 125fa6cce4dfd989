/*
 * Drives hosting-provider accounts end to end against a hosting server process started once for
 * the class over bare repositories in a static temporary directory. The tests cover adding,
 * editing and removing accounts in the preferences window, getting a token through the browser
 * flow, listing repositories page by page, resolving a URL to its repository, validating names and
 * parameters, and the local OAuth callback server. Each test gets a fresh AppContext with its own
 * executor and settings files under a per-test directory; restartedStore re-reads those files to
 * show what was saved. UI steps run SWT on the test thread: shell waits for a window, find, field
 * and click locate controls, and pump runs the event loop until a condition holds or TIMEOUT
 * passes.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Hosting accounts against the stand-in (stubs/HostingStub.java): the providers page of Edit > Preferences, the token
 * through the browser, the accounts' repositories, Bitbucket's URL lookup.
 */
class HostingAccountsTest {

  /**
   * Milliseconds pump waits before failing.
   */
  private static final long TIMEOUT = 30_000;
  private static final String USER = "jane";
  /**
   * A context with no overrides, shared by every call that needs one.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  /**
   * Static so it exists for BeforeAll and is shared by all tests.
   */
  @TempDir
  static Path served;
  private static Process stub;
  private static String url;
  private static String personalToken;
  /**
   * Holds the port line, the token line, then one line per request the server logged.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;
  private ExecutorService executor;
  private AppContext app;

  @BeforeAll
  static void startStub() throws Exception {
    // 26 repositories each under jane and team, 52 in all, which is the count the listing test
    // expects from both providers.
    for (int i = 0; i < 26; i++) {
      git(served, "init", "-q", "--bare", "jane/project" + i + ".git");
      git(served, "init", "-q", "--bare", "team/shared" + i + ".git");
    }
    final String emptyTree = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";
    // project0 alone gets a commit, an empty-tree commit with message "first" on main.
    git(served, "--git-dir=jane/project0.git", "update-ref", "refs/heads/main", git(served, "--git-dir=jane/project0.git", "commit-tree", emptyTree, "-m", "first"));
    // HEAD names main so a clone checks out that commit.
    git(served, "--git-dir=jane/project0.git", "symbolic-ref", "HEAD", "refs/heads/main");
    stub = runStub(served, requests);
    // Index 0 and 1 hold the port and token lines, read before any request can be logged.
    url = "http://127.0.0.1:" + requests.get(0).substring("port ".length()) + "/";
    personalToken = requests.get(1).substring("token ".length());
    // Both addresses point at the server; set before BeforeEach registers the providers.
    System.setProperty("bitbucket.url", url);
    System.setProperty("bitbucket.apiUrl", url);
  }

  /**
   * Starts the stand-in for USER on the bare repositories under {@code served}.
   *
   * @param lines gets what it prints: {@code port N}, {@code token T}, then a line a request
   */
  static Process runStub(Path served, List<String> lines) throws IOException {
    // The server gets the port argument, the directory of bare repositories and the user name.
    final Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/HostingStub.java", "0", served.toString(), USER)
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    // The first two lines are read before returning, so the caller can parse port and token from
    // them; a daemon thread takes the rest.
    lines.add(reader.readLine());
    lines.add(reader.readLine());
    final Thread thread = new Thread(() -> reader.lines().forEach(lines::add));
    thread.setDaemon(true);
    thread.start();
    return process;
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @BeforeEach
  void registerProviders() throws Exception {
    // A new pool per test, shut down after it.
    executor = Executors.newCachedThreadPool();
    // Creates the default display on this thread before the application uses it; it is disposed
    // after each test, so the next test gets a new one.
    Display.getDefault();
    // Settings and the activation manager live under the per-test directory, so no test sees
    // another's accounts.
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), Main.createActivationManager(dir, executor), executor);
    Main.registerHostingProviders(app, () -> LicenseType.hobby);
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void gitLabAccountAddedInPreferencesIsThereAfterARestartWithItsTokenInTheSecureStore() throws Exception {
    final Shell preferences = openPreferences();
    click(preferences, "Add...");
    final Shell add = shell("Add Hosting Provider");
    field(add, "Server URL").setText(url);
    field(add, "Token").setText(personalToken);
    click(add, "Add");
    // Adding completes asynchronously, so this waits for the dialog to close and the row to
    // appear.
    pump(() -> add.isDisposed() && table(preferences).getItemCount() == 1, "the new row");
    assertEquals("GitLab", table(preferences).getItem(0).getText(0));
    // The table shows the URL without its trailing slash.
    assertEquals(url, table(preferences).getItem(0).getText(1) + "/");
    click(preferences, "OK");

    final List<RemoteConfigAdapter> accounts = restartedStore().getProviders();
    assertEquals(1, accounts.size());
    final GitLabSettings account = (GitLabSettings) accounts.get(0).tryFetchSettings(restartedStore().getSettings(), null);
    assertEquals(personalToken, account.getToken());
    assertEquals(USER, account.getLogin());
    assertEquals("GitLab", account.getName());
    // The token is kept out of the plain settings file and appears only in the secure store file.
    assertFalse(Files.readString(dir.resolve(Main.SETTINGS_FILE)).contains(personalToken));
    assertTrue(Files.readString(dir.resolve(AppContext.SECURE_STORE_FILE)).contains(personalToken));
    // Credentials for a repository URL on that server resolve to the account's login and token.
    final Credentials credentials = new CredentialsFactory(restartedStore(), new MessageBundle(dir.resolve("usage.txt")), new ErrorReporter() {
    }, new ApiClient(new HttpClientFactory(), CONTEXT), CONTEXT).getCredentials(url + "jane/project0.git");
    assertEquals(List.of(USER, personalToken), List.of(credentials.getUsername(), credentials.getPassword()));
  }

  @Test
  void anEditWithARefusedTokenShowsTheRefusalAndChangesNothingAndARemovedAccountIsGoneWithItsTokenAfterSaving() throws Exception {
    final GitLabSettings stored = gitLabAccount();
    // The account is put straight into the providers without the UI.
    final RemoteConfigAdapter adapter = HostingProviderStore.findById("gitlab").createSettings(app.getHostingProviders().getSettings());
    adapter.setOverride(stored);
    app.getHostingProviders().setProviders(List.of(adapter));

    final Shell preferences = openPreferences();
    table(preferences).select(0);
    // Selecting in code sends no Selection event in SWT, so it is fired by hand to enable the row
    // buttons.
    table(preferences).notifyListeners(SWT.Selection, new Event());
    click(preferences, "Edit...");
    final Shell edit = shell("GitLab");
    field(edit, "Name").setText("Work");
    // The server rejects this token with HTTP 401, which the edit dialog reports in an error
    // dialog.
    field(edit, "Token").setText("refused");
    final List<String> error = new ArrayList<>();
    // Registered before OK is pressed, so it is in place when the error dialog appears.
    CloneWizardTest.whenShown("Error", "OK", dialog -> {
      error.add(find(dialog, Label.class, label -> label.getText().contains("HTTP 401")).getText());
      click(dialog, "OK");
    });
    click(edit, "OK");
    pump(() -> !error.isEmpty(), "the refusal");
    assertTrue(error.get(0).startsWith("HTTP 401: ") && error.get(0).contains("refused the credentials"), error::toString);
    // After the refusal the edit dialog stays open, and Cancel leaves the stored name unchanged.
    assertFalse(edit.isDisposed());
    click(edit, "Cancel");
    assertEquals("GitLab", table(preferences).getItem(0).getText(0));

    table(preferences).select(0);
    table(preferences).notifyListeners(SWT.Selection, new Event());
    click(preferences, "Remove");
    assertEquals(0, table(preferences).getItemCount());
    click(preferences, "OK");
    // The removal is saved on OK, and the token goes from the secure store with it.
    assertTrue(restartedStore().getProviders().isEmpty());
    assertFalse(Files.readString(dir.resolve(AppContext.SECURE_STORE_FILE)).contains(personalToken));
  }

  @Test
  void bitbucketTokenGeneratedThroughTheBrowserAddsTheAccountWithItsOwner() throws Exception {
    final Shell preferences = openPreferences();
    click(preferences, "Add...");
    final Shell add = shell("Add Hosting Provider");
    // The add dialog's first visible combo is the provider choice.
    final Combo providers = find(add, Combo.class, c -> true);
    providers.select(providers.indexOf("Bitbucket"));
    providers.notifyListeners(SWT.Selection, new Event());
    click(add, "Generate Token");
    final Shell page = shell("Generate API Token");
    // The link is filled in asynchronously.
    pump(() -> !field(page, "Link").getText().isEmpty(), "the link");
    final String link = field(page, "Link").getText();
    assertTrue(link.startsWith(url + "site/oauth2/authorize?"), link);
    // Fetching the link on another thread plays the browser; the UI thread keeps pumping until the
    // token arrives and the page closes.
    final CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> fetch(link));
    pump(() -> page.isDisposed(), "the token");
    assertTrue(browser.get(10, TimeUnit.SECONDS).contains("Authorization Successful"));
    final String refreshToken = field(add, "Token").getText();
    assertTrue(refreshToken.startsWith("refresh-"), refreshToken);

    click(add, "Add");
    pump(() -> add.isDisposed() && table(preferences).getItemCount() == 1, "the new row");
    // The second column shows the account name the server reported for the user.
    assertEquals("User " + USER, table(preferences).getItem(0).getText(1));
    click(preferences, "OK");

    final BitbucketConfig account = (BitbucketConfig) restartedStore().getProviders().get(0);
    assertEquals(USER, account.getOwner());
    assertEquals("User " + USER, account.getAccountName());
    assertEquals("Bitbucket", account.getName());
    assertEquals(refreshToken, ((BitbucketSettings) account.tryFetchSettings(restartedStore().getSettings(), null)).getRefreshToken());
  }

  @Test
  void bothProvidersListEveryPageAndGitClonesAListedUrl() throws Exception {
    final List<RepositoryEntry> gitLab = HostingProviderStore.findById("gitlab").createSession(CONTEXT).listRepositories(gitLabAccount());
    final List<RepositoryEntry> bitbucket = HostingProviderStore.findById("bitbucket").createSession(CONTEXT).listRepositories(bitbucketAccount());
    // Both providers return all 52 repositories of the user and the team.
    assertEquals(52, gitLab.size());
    assertEquals(52, bitbucket.size());
    // Two or more identical listing requests mean more than one page was fetched.
    assertTrue(count("GET /api/v4/projects") >= 2);
    assertEquals("jane/project0", ((NodeWrapper) gitLab.get(0)).getNode().getProject().getPathWithNamespace());
    final RepositoryItem last = (RepositoryItem) bitbucket.get(51);
    assertEquals("team", last.getRepository().getRepository().getOwner());
    assertEquals(1, last.getIndex());

    // The clone URL of the first entry, project0, holds the only commit.
    git(dir, "clone", "-q", gitLab.get(0).getSelection().format(false), "clone");
    assertEquals("first", git(dir.resolve("clone"), "log", "--format=%s"));
  }

  @Test
  void bitbucketFetcherResolvesAUrlToItsRepository() throws Exception {
    final HostingProvider service = HostingProviderStore.findById("bitbucket");
    final RemoteConfigAdapter config = service.createSettings(app.getHostingProviders().getSettings());
    config.setOverride(bitbucketAccount());
    final HostingProviderPanelFactory fetcher = service.createPanel(config, app.getHostingProviders().getSettings(), app.getHostingProviders());
    assertNotNull(fetcher);

    // The URL check talks to the server, so it runs off the UI thread.
    assertTrue(CompletableFuture.supplyAsync(() -> fetcher.accepts(RemoteUrl.parse(url + "team/shared3.git"), CONTEXT)).get());
    // The descriptor is the repository the accepted URL resolved to.
    final RepositoryEntry repository = (RepositoryEntry) fetcher.getDescriptor();
    assertEquals("shared3", repository.getName());
    assertTrue(repository.getSelection().format(false).endsWith("/team/shared3.git"));
    // A URL on another host is not accepted.
    assertFalse(CompletableFuture.supplyAsync(() -> fetcher.accepts(RemoteUrl.parse("https://example.org/team/shared3.git"), CONTEXT)).get());
  }

  @Test
  void duplicateNamesAndParametersAreRefusedButNotAcrossProviders() throws Exception {
    final HostingProvider gitLab = HostingProviderStore.findById("gitlab");
    final RemoteConfigAdapter existing = gitLab.createSettings(app.getHostingProviders().getSettings());
    existing.setOverride(gitLabAccount());
    final RemoteConfigAdapter bitbucket = HostingProviderStore.findById("bitbucket").createSettings(app.getHostingProviders().getSettings());
    bitbucket.setOverride(bitbucketAccount());
    final GitLabSettings candidate = gitLabAccount();
    final Shell shell = new Shell(Display.getDefault());
    // The name field needs a parent shell.
    final LabeledTextField name = new LabeledTextField("Name", false, shell);

    name.setText("GitLab");
    // A name already used by an account is refused, as is a blank one even with no accounts;
    // "Other" passes beside both providers.
    assertThrows(ValidationException.class, () -> HostingProviderEditor.validateName(name, candidate, List.of(existing)));
    name.setText(" ");
    assertThrows(ValidationException.class, () -> HostingProviderEditor.validateName(name, candidate, List.of()));
    name.setText("Other");
    HostingProviderEditor.validateName(name, candidate, List.of(existing, bitbucket));

    // The candidate has the same URL and token as existing, so the check refuses it and names that
    // account; the other provider's account, listed first, is not counted.
    final ValidationException duplicate = assertThrows(ValidationException.class,
                                                       () -> HostingProviderEditor.validateParameters(List.of(bitbucket, existing), gitLab, candidate));
    assertTrue(duplicate.getDetails().startsWith("GitLab has the same connection parameters"));
    // Another path makes the parameters differ.
    candidate.setPath("other");
    HostingProviderEditor.validateParameters(List.of(bitbucket, existing), gitLab, candidate);
    // With only the other provider's account listed, an identical copy passes.
    HostingProviderEditor.validateParameters(List.of(bitbucket), gitLab, gitLabAccount());
  }

  @Test
  void localOAuthServerAnswersOtherRequestsWithoutAnErrorAndReportsARefusal() throws Exception {
    final List<String> errors = new CopyOnWriteArrayList<>();
    final List<String> codes = new CopyOnWriteArrayList<>();
    final CompletableFuture<Integer> port = new CompletableFuture<>();
    // Callbacks receive the port, each authorization code and each reported error.
    final LocalOAuthServer server = LocalOAuthServer.start(executor, port::complete, (code, p) -> codes.add(code), errors::add);
    try {
      final String root = "http://127.0.0.1:" + port.get(10, TimeUnit.SECONDS) + "/";
      // A request without a code or error gets 404 and reports no error.
      assertEquals(404, ((HttpURLConnection) URI.create(root + "favicon.ico").toURL().openConnection()).getResponseCode());
      assertTrue(errors.isEmpty());
      // The decoded error_description is reported as the error, the page shows the failure, and no
      // code is delivered.
      assertTrue(fetch(root + "?error_description=access%20denied").contains("Authorization Failed"));
      assertEquals(List.of("access denied"), errors);
      assertTrue(codes.isEmpty());
    }
    finally {
      // Stopped even when an assertion fails.
      server.stop();
    }
  }

  private GitLabSettings gitLabAccount() {
    final GitLabSettings account = new GitLabSettings(new Object());
    // The account URL is the server address without its trailing slash.
    account.setUrl(RemoteUrl.parse(url.substring(0, url.length() - 1)));
    account.setToken(personalToken);
    account.setName("GitLab");
    return account;
  }

  /**
   * A connected account, its refresh token got as the browser would.
   */
  private BitbucketSettings bitbucketAccount() throws Exception {
    // Redirects are not followed, so the Location header still carries the authorization code.
    final HttpURLConnection authorize = (HttpURLConnection) URI.create(BitbucketApi.getAuthorizeUrl(BitbucketApi.defaultVersion, 1)).toURL().openConnection();
    authorize.setInstanceFollowRedirects(false);
    // Everything up to and including "code=" is dropped, which needs code to be the last
    // parameter.
    final String code = authorize.getHeaderField("Location").replaceFirst(".*code=", "");
    final JSONObject tokens = BitbucketApi.requestToken(URI.create(url + "site/oauth2/access_token").toURL(), "grant_type=authorization_code&code=" + code,
                                                        BitbucketApi.defaultVersion, app.getHostingProviders(), new ErrorReporter() {
      }, new ApiClient(new HttpClientFactory(), CONTEXT), CONTEXT);
    final BitbucketSettings account = new BitbucketSettings(new Object());
    account.setRefreshToken((String) tokens.get("refresh_token"));
    // The connection check runs off the test thread; a checked exception is wrapped so get()
    // rethrows it.
    CompletableFuture.runAsync(() -> {
      try {
        HostingProviderStore.findById("bitbucket").checkConnection(account, CONTEXT);
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }).get();
    return account;
  }

  private HostingProviderStore restartedStore() throws Exception {
    // A new store over the same two files reads back only what was saved, as after a restart.
    return new HostingProviderStore(new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE)));
  }

  private Shell openPreferences() {
    Main.openPreferences(app, executor, null, CONTEXT);
    return shell(PreferenceStrings.getTitle());
  }

  private static int count(String request) {
    // Counts only lines exactly equal to request.
    return (int) requests.stream().filter(request::equals).count();
  }

  /**
   * Checked exceptions are wrapped so the method fits in supplyAsync.
   */
  static String fetch(String link) {
    try {
      return new String(URI.create(link).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static Shell shell(String title) {
    // A one-element array because the lambda can only capture effectively final variables; the
    // last matching visible shell wins.
    final Shell[] found = new Shell[1];
    pump(() -> {
      for (Shell shell : Display.getDefault().getShells()) {
        if (shell.getText().equals(title) && shell.isVisible()) {
          found[0] = shell;
        }
      }
      return found[0] != null;
    }, "the window " + title);
    return found[0];
  }

  static Table table(Shell shell) {
    return find(shell, Table.class, t -> true);
  }

  static void click(Shell shell, String text) {
    find(shell, Button.class, b -> b.getText().equals(text)).notifyListeners(SWT.Selection, new Event());
  }

  /**
   * The text field after the visible label {@code label:}.
   */
  static Text field(Shell shell, String label) {
    // The label is found by its text with a colon; the field is the next child of the same parent,
    // and a ClassCastException follows if that child is no Text.
    final Label found = find(shell, Label.class, l -> l.getText().equals(label + ":"));
    final List<Control> siblings = List.of(found.getParent().getChildren());
    return (Text) siblings.get(siblings.indexOf(found) + 1);
  }

  /**
   * Breadth-first from root itself, using pending as a queue; invisible controls never match, but
   * their children are still searched. Fails when nothing matches, so the final null is never
   * returned.
   */
  static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> predicate) {
    final List<Control> pending = new ArrayList<>(List.of(root));
    while (!pending.isEmpty()) {
      final Control control = pending.remove(0);
      if (type.isInstance(control) && control.isVisible() && predicate.test(type.cast(control))) {
        return type.cast(control);
      }
      if (control instanceof Composite composite) {
        Collections.addAll(pending, composite.getChildren());
      }
    }
    fail("no " + type.getSimpleName() + " in " + root);
    return null;
  }

  static void pump(BooleanSupplier condition, String what) {
    if (!pump(condition, TIMEOUT)) {
      final List<String> titles = new ArrayList<>();
      for (Shell shell : Display.getDefault().getShells()) {
        titles.add(shell.getText());
      }
      // The failure lists the open window titles and logged requests.
      fail("timed out waiting for " + what + ", windows " + titles + ", requests " + requests);
    }
  }

  static boolean pump(BooleanSupplier condition, long millis) {
    final Display display = Display.getDefault();
    final long deadline = System.currentTimeMillis() + millis;
    // The condition is checked first, so one already true returns at once.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        return false;
      }
      if (!display.readAndDispatch()) {
        // An empty 50 ms timer makes sleep wake often enough to re-check the deadline and
        // conditions changed by other threads without a UI event.
        display.timerExec(50, () -> {
        });
        display.sleep();
      }
    }
    return true;
  }
}
