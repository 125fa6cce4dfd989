/*
 * Tests the GitHub account support through the Preferences and Clone dialogs and through its
 * clients, against a GitHubStub server run as a separate Java process. The github.url and
 * github.apiUrl system properties point github.com at that server. startStub creates bare
 * repositories under a shared directory, starts the server, reads its port and alice's token from
 * its output, and then keeps every later output line in requests. Each test builds a new
 * AppContext whose settings live in its own directory. A timer that reschedules itself closes
 * every visible Error dialog and records its texts in errors, which tests wait on with pump.
 */
package norterex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static norterex.HostingAccountsTest.click;
import static norterex.HostingAccountsTest.fetch;
import static norterex.HostingAccountsTest.field;
import static norterex.HostingAccountsTest.find;
import static norterex.HostingAccountsTest.pump;
import static norterex.HostingAccountsTest.shell;
import static norterex.HostingAccountsTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GitHub accounts against the stand-in (stubs/GitHubStub.java), github.com's settings `github.url` and `github.apiUrl`
 * pointing at it, and an Enterprise account's server URL too: the account dialog of Edit > Preferences, the tokens,
 * the account's repositories, the URL lookup, the REST errors.
 */
class GitHubAccountsTest {

  /**
   * An empty ProcessContext shared by every call in these tests that needs one.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  /**
   * Static, so one directory of bare repositories serves every test in the class.
   */
  @TempDir
  static Path served;
  private static Process stub;
  private static String url;
  /**
   * Set from the server's "token alice" output line; the read loop in startStub ends once it is
   * known.
   */
  private static String token;
  /**
   * Filled by the daemon reader thread while tests read it, hence a copy-on-write list.
   */
  private static final List<String> requests = new CopyOnWriteArrayList<>();

  @TempDir
  Path dir;
  private ExecutorService executor;
  private AppContext app;
  /**
   * Written from the timer callback in dismissErrorDialogs and polled by the tests.
   */
  private final List<String> errors = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startStub() throws Exception {
    // Three repositories under alice and three under acme; the Clone dialog test expects exactly
    // these six.
    for (String repository : List.of("alice/a1", "alice/a2", "alice/a3", "acme/l1", "acme/l2", "acme/l3")) {
      git(served, "init", "-q", "--bare", repository + ".git");
    }
    final String emptyTree = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";
    // The inner git call prints the id of a new commit with the message "first", and update-ref
    // makes it main. Only a1 gets a commit, so it is the only repository that can be cloned with
    // content.
    git(served, "--git-dir=alice/a1.git", "update-ref", "refs/heads/main", git(served, "--git-dir=alice/a1.git", "commit-tree", emptyTree, "-m", "first"));
    // HEAD points at main so a clone checks out that branch.
    git(served, "--git-dir=alice/a1.git", "symbolic-ref", "HEAD", "refs/heads/main");
    // Runs the server source file directly with the test classpath. It gets port 0, the repository
    // root and one login:password pair, and prints the port it actually chose; stderr is merged so
    // one reader sees all output.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                              "stubs/GitHubStub.java", "0", served.toString(), "alice:secret").redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // If the process ends before printing the token, readLine returns null and the startsWith call
    // throws, which fails the class setup.
    while (token == null) {
      final String line = reader.readLine();
      if (line.startsWith("port ")) {
        url = "http://localhost:" + line.substring("port ".length()) + "/";
      } else if (line.startsWith("token alice ")) {
        token = line.substring("token alice ".length());
      }
    }
    // Keeps reading the process output so its pipe never fills up, and records each line for the
    // request count checked in the clone test.
    final Thread thread = new Thread(() -> reader.lines().forEach(requests::add));
    thread.setDaemon(true);
    thread.start();
    System.setProperty("github.url", url);
    System.setProperty("github.apiUrl", url);
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
  }

  @BeforeEach
  void registerProviders() throws Exception {
    executor = Executors.newCachedThreadPool();
    final Display display = Display.getDefault();
    // Each test gets a new executor, settings file and activation manager under its own temporary
    // directory.
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), Main.createActivationManager(dir, executor), executor);
    // Starts with the hobby licence; tests that need Enterprise or organization support register
    // the providers again with a professional licence.
    Main.registerHostingProviders(app, () -> LicenseType.hobby);
    dismissErrorDialogs(display);
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    // Disposing the Display makes the next test's Display.getDefault create a new one, and stops
    // the error-dialog timer.
    Display.getDefault().dispose();
  }

  @Test
  void accountAddedInPreferencesIsReadBackWithTheViewersLoginARefusedTokenAddsNothing() throws Exception {
    final Shell preferences = openPreferences();
    final Shell add = openAddDialog(preferences);
    // The server rejects this token; the error dialog's text is captured in errors and no account
    // row is added.
    field(add, "Token").setText("ghp_refused");
    click(add, "Add");
    pump(() -> !errors.isEmpty(), "the refusal");
    assertTrue(errors.toString().contains("HTTP 401: Bad credentials"), errors::toString);
    assertEquals(0, table(preferences).getItemCount());

    field(add, "Token").setText(token);
    click(add, "Add");
    // With alice's real token the dialog closes and one row appears, with the viewer's login in
    // column 1.
    pump(() -> add.isDisposed() && table(preferences).getItemCount() == 1, "the new row");
    assertEquals("alice", table(preferences).getItem(0).getText(1));
    click(preferences, "OK");

    // A new store over the same settings and secure store files acts like a restart of the
    // application.
    final HostingProviderStore restarted = new HostingProviderStore(new SettingsStore(dir.resolve(Main.SETTINGS_FILE)),
                                                                    new RepositorySpec(dir.resolve(AppContext.SECURE_STORE_FILE)));
    final GitHubProvider stored = (GitHubProvider) restarted.getProviders().get(0);
    assertEquals("alice", stored.getAccount());
    assertEquals(token, ((GitHubAccount) stored.tryFetchSettings(restarted.getSettings(), null)).getToken());
    // The token can be read back through the provider, yet it never appears in the plain settings
    // file.
    assertFalse(Files.readString(dir.resolve(Main.SETTINGS_FILE)).contains(token));
  }

  @Test
  void generateTokenPutsTheTokenTheBrowsersRedirectGaveIntoTheField() throws Exception {
    final Shell add = openAddDialog(openPreferences());
    click(add, "Generate Token");
    final Shell page = shell("Generate API Token");
    pump(() -> !field(page, "Link").getText().isEmpty(), "the link");
    final String link = field(page, "Link").getText();
    assertTrue(link.startsWith(url + "login/oauth/authorize?"), link);
    // Fetches the link on a pool thread to act as the browser, while the test thread keeps pumping
    // UI events until the page closes.
    final CompletableFuture<String> browser = CompletableFuture.supplyAsync(() -> fetch(link));
    pump(page::isDisposed, "the token");
    assertTrue(browser.get(10, TimeUnit.SECONDS).contains("Authorization Successful"));
    // The token that the authorization redirect delivers ends up in the Add dialog's Token field.
    assertTrue(field(add, "Token").getText().startsWith("gho_"), field(add, "Token").getText());
  }

  @Test
  void enterpriseTokenForALoginAndPasswordAWrongPasswordShowsTheServersMessageGithubComIsRefused() throws Exception {
    // Registering again with a professional licence makes the Enterprise option available.
    Main.registerHostingProviders(app, professionalLicense());
    final Shell add = openAddDialog(openPreferences());
    final Button enterprise = find(add, Button.class, b -> b.getText().equals("Use a GitHub Enterprise instance"));
    enterprise.setSelection(true);
    // setSelection alone does not send SWT's Selection event, so it is sent by hand for the dialog
    // to show the Server URL field.
    enterprise.notifyListeners(SWT.Selection, new Event());
    field(add, "Token").setText(token);
    // Pointing an Enterprise account at github.com is refused before any request is made.
    field(add, "Server URL").setText("https://github.com/");
    click(add, "Add");
    pump(() -> !errors.isEmpty(), "the refusal of github.com");
    assertTrue(errors.contains("A GitHub Enterprise instance can't be located at 'github.com'."), errors::toString);

    field(add, "Server URL").setText(url);
    click(add, "Generate Token");
    final Shell page = shell("Generate API Token");
    field(page, "Account").setText("alice");
    field(page, "Password").setText("wrong");
    click(page, "OK");
    // A wrong password shows a label starting with the failure text plus the server's "Bad
    // credentials", and clears the Password field.
    pump(() -> !labels(page, "Failed to request token for 'alice'").isEmpty(), "the refusal");
    assertTrue(labels(page, "Failed to request token").get(0).contains("Bad credentials"));
    assertEquals("", field(page, "Password").getText());

    field(page, "Password").setText("secret");
    click(page, "OK");
    pump(page::isDisposed, "the token");
    // With the right password the page closes and a token starting with "ghp_" lands in the Add
    // dialog.
    assertTrue(field(add, "Token").getText().startsWith("ghp_"));
  }

  @Test
  void theCloneDialogListsEachOwnAndOrganizationRepositoryOnceWithPagesOfTwoAndTheLoginForGit() throws Exception {
    Main.registerHostingProviders(app, professionalLicense());
    final GitHubAccount account = account();
    account.setRootUrl(RemoteUrl.parse(url));
    account.setAccount("alice");
    account.setUseOAuthRepositoryAuthentication(true);
    final RemoteConfigAdapter adapter = HostingProviderStore.findById("github").createSettings(app.getHostingProviders().getSettings());
    adapter.setOverride(account);
    app.getHostingProviders().setProviders(List.of(adapter));
    final List<String> pageSizes = List.of("repositoryPageSize", "organizationPageSize", "organizationRepoPageSize");
    // Page sizes of 2 mean each owner's three repositories take two pages, so the listing must
    // join pages and organizations without duplicates or gaps.
    pageSizes.forEach(property -> System.setProperty("github.userQuery." + property, "2"));
    try {
      Main.cloneRepository(app, executor, path -> {
      });
      final Shell page = shell("Clone");
      final Button provider = find(page, Button.class, button -> button.getText().equals("Provider..."));
      click(page, "Provider...");
      // The first item of the Provider menu is the single GitHub account registered above.
      provider.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
      final Shell select = shell("GitHub Projects");
      pump(() -> table(select).getItemCount() == 6, "the account's repositories");
      final List<String> names = new ArrayList<>();
      for (TableItem item : table(select).getItems()) {
        names.add(item.getText(0));
      }
      // Sorting makes the check independent of the order in which pages and owners arrive.
      assertEquals(List.of("acme/l1", "acme/l2", "acme/l3", "alice/a1", "alice/a2", "alice/a3"), names.stream().sorted().toList());
      table(select).select(names.indexOf("alice/a1"));
      // Table.select does not send an event, so Selection is sent for the dialog to take the row.
      table(select).notifyListeners(SWT.Selection, new Event());
      click(select, "Select");
      assertEquals(url.replace("//", "//alice@") + "alice/a1.git", CloneWizardTest.combo(page, "URL").getText());
    }
    finally {
      // The page-size properties are JVM-wide, so they are cleared even if the test fails.
      pageSizes.forEach(property -> System.clearProperty("github.userQuery." + property));
    }
    // More than three GraphQL POSTs shows that the paged listing took several requests.
    assertTrue(requests.stream().filter("POST /api/graphql"::equals).count() > 3, requests::toString);
  }

  @Test
  void theFetcherResolvesAUrlOfTheAccountsServerAndNoneForAnUnknownRepository() throws Exception {
    final HostingProvider provider = HostingProviderStore.findById("github");
    final RemoteConfigAdapter config = provider.createSettings(app.getHostingProviders().getSettings());
    config.setOverride(account());
    final HostingProviderPanelFactory fetcher = provider.createPanel(config, app.getHostingProviders().getSettings(), app.getHostingProviders());

    // accepts runs on a pool thread rather than on the test thread. If it succeeds, the fetcher
    // keeps a descriptor of the matched repository.
    assertTrue(CompletableFuture.supplyAsync(() -> fetcher.accepts(RemoteUrl.parse(url + "acme/l2.git"), CONTEXT)).get());
    final RepositoryRecord repository = (RepositoryRecord) fetcher.getDescriptor();
    assertEquals("acme/l2", repository.getRepository().getPath());
    assertEquals(url + "acme/l2.git", repository.getSelection().format(false));
    // A repository the server does not know gives false rather than an exception.
    assertFalse(CompletableFuture.supplyAsync(() -> fetcher.accepts(RemoteUrl.parse(url + "acme/missing.git"), CONTEXT)).get());
  }

  @Test
  void theCloneWizardClonesWithTheCredentialsOfAnEnterpriseAccountNoneForAnotherHostOrWithOAuthForGitOff() throws Exception {
    final GitHubAccount enterprise = account();
    enterprise.setRootUrl(RemoteUrl.parse(url));
    enterprise.setAccount("alice");
    enterprise.setUseOAuthRepositoryAuthentication(true);
    final RemoteConfigAdapter adapter = HostingProviderStore.findById("github").createSettings(app.getHostingProviders().getSettings());
    adapter.setOverride(enterprise);
    app.getHostingProviders().setProviders(List.of(adapter));
    final CredentialsFactory factory = new CredentialsFactory(app.getHostingProviders(), new MessageBundle(dir.resolve("usage.txt")), new ErrorReporter() {
    }, new ApiClient(new HttpClientFactory(), CONTEXT), CONTEXT);

    // A wrapper script runs git with no system config, the test directory as HOME and terminal
    // prompts disabled, so a missing credential makes git fail instead of waiting for input.
    final Path isolated = Files.writeString(dir.resolve("git"), "#!/bin/sh\nGIT_CONFIG_NOSYSTEM=1 HOME='" + dir + "' GIT_TERMINAL_PROMPT=0 exec git \"$@\"\n");
    assertTrue(isolated.toFile().setExecutable(true));
    app.getSettings().getGitSettings().setExecutable(isolated);
    final List<Path> opened = new CopyOnWriteArrayList<>();
    CloneWizardTest.clone(app, executor, opened::add, url + "alice/a1.git", dir.resolve("clone"));
    pump(() -> opened.contains(dir.resolve("clone")), "the clone");
    assertEquals("first", git(dir.resolve("clone"), "log", "--format=%s"));
    // The clone works with the account's credentials, yet the token is not written into the
    // clone's config.
    assertFalse(Files.readString(dir.resolve("clone/.git/config")).contains(token));
    final Credentials credentials = factory.getCredentials(url + "alice/a1.git");
    assertEquals("Authentication using OAuth failed (see details below)",
                 assertThrows(RepoException.class, () -> factory.getCredentials(url + "acme/l1.git").onVerified(false)).getMessage());
    // For alice/a1 the failure details name the organization taken from the URL's first path
    // segment, here 'alice'.
    assertTrue(assertThrows(RepoException.class, () -> credentials.onVerified(false)).getDetails().contains("problems accessing organization 'alice'"));

    // A host that matches no account gets no credentials.
    assertNull(factory.getCredentials("https://example.org/alice/a1.git"));
    enterprise.setUseOAuthRepositoryAuthentication(false);
    // The providers are set again so the factory sees the account with OAuth for git turned off,
    // after which the same URL gets no credentials.
    app.getHostingProviders().setProviders(List.of(adapter));
    assertNull(factory.getCredentials(url + "alice/a1.git"));
  }

  @Test
  void aBadGatewayIsAnApiExceptionWithTheHintAndANotFoundMessageGetsItsHint() throws Exception {
    final HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    gateway.createContext("/", exchange -> {
      // A length of -1 sends the 502 status with no body.
      exchange.sendResponseHeaders(502, -1);
      exchange.close();
    });
    gateway.start();
    try {
      final GitHubConnection2 server = GitHubConnection2.create(RemoteUrl.parse("http://localhost:" + gateway.getAddress().getPort() + "/"), null, null, null, Protocol.HTTPS);
      final ApiException e = assertThrows(ApiException.class, () -> new GithubUserQuery(connection(server)).fetchViewerLogin());
      // A bad gateway turns into an ApiException whose message points at the github.userQuery.*
      // properties.
      assertTrue(e.getMessage().contains("github.userQuery.*"), e.getMessage());
    }
    finally {
      gateway.stop(0);
    }

    final HttpStatusException e = assertThrows(HttpStatusException.class, () -> connection(GitHubConnection2.create(Protocol.HTTPS)).createResource().fetch("nothing", null));
    assertEquals(404, e.getStatusCode());
    // The 404 message keeps the status line and adds a list of possible causes after a blank line.
    assertTrue(e.getMessage().startsWith("HTTP 404: Not Found\n\nThis error may be caused by:"), e.getMessage());
  }

  private GitHubConnection connection(GitHubConnection2 server) {
    // Builds a connection that authenticates with alice's token.
    return new GitHubConnection(server, token, new ErrorReporter() {
    }, new ApiClient(new HttpClientFactory(), CONTEXT), app.getHostingProviders(), new MessageBundle(dir.resolve("usage.txt")), CONTEXT);
  }

  /**
   * A commercial licence, made in memory.
   */
  private static LicenseInfo3 professionalLicense() throws ResponseException {
    // The type is asserted at once, so a licence that does not parse as professional fails here
    // rather than later in the test.
    final ResponseData data = new ResponseData();
    data.put("LicenseId", "Tq7Professional");
    data.put("Name", "Jane Doe");
    data.put("ValidUntil", "2099-12-31");
    final LicenseInfo3 license = LicenseInfo3.parse(data, null);
    assertEquals(LicenseType.professional, license.getType());
    return license;
  }

  private static GitHubAccount account() {
    // The account has only a token and a display name; tests that need a root URL or login set
    // them afterwards.
    final GitHubAccount account = new GitHubAccount(new Object());
    account.setToken(token, null);
    account.setName("GitHub");
    return account;
  }

  private Shell openPreferences() {
    Main.openPreferences(app, executor, null, CONTEXT);
    return shell(PreferenceStrings.getTitle());
  }

  private static Shell openAddDialog(Shell preferences) {
    click(preferences, "Add...");
    final Shell add = shell("Add Hosting Provider");
    final Combo providers = find(add, Combo.class, c -> true);
    // Selecting GitHub in the provider combo needs an explicit Selection event before the dialog
    // shows the GitHub fields.
    providers.select(providers.indexOf("GitHub"));
    providers.notifyListeners(SWT.Selection, new Event());
    return add;
  }

  /**
   * The texts of the visible labels in the window that start with the prefix.
   */
  private static List<String> labels(Composite root, String prefix) {
    // Searches depth-first through nested composites. An empty prefix collects every visible
    // label, and hidden labels and other control types are skipped.
    final List<String> found = new ArrayList<>();
    for (Control control : root.getChildren()) {
      if (control instanceof Label label && label.isVisible() && label.getText().startsWith(prefix)) {
        found.add(label.getText());
      } else if (control instanceof Composite composite) {
        found.addAll(labels(composite, prefix));
      }
    }
    return found;
  }

  /**
   * Error dialogs are closed as they open, their messages kept.
   */
  private void dismissErrorDialogs(Display display) {
    // Checks every 100 ms and reschedules itself after each pass, so it runs until the Display is
    // disposed.
    display.timerExec(100, () -> {
      for (Shell shell : display.getShells()) {
        if (shell.getText().equals("Error") && shell.isVisible()) {
          errors.addAll(labels(shell, ""));
          // The shell is disposed in a later event rather than while the loop walks the list of
          // shells.
          display.asyncExec(shell::dispose);
        }
      }
      dismissErrorDialogs(display);
    });
  }
}
