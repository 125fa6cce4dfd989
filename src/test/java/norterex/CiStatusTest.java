/*
 * Checks the CI status that a refresh attaches to the repository model, against two CI server
 * stubs that each run in their own JVM for the whole class. Before each test the setup creates a
 * one-commit repository on main and an AppContext whose background work runs on a cached thread
 * pool. Each test then does the same steps in order. It points the repository's git config at one
 * server, stores credentials in the app's account store, and posts builds to the stub over HTTP.
 * Finally it builds a GraphState with model() and runs it through OperationsRefresher via
 * refresh() to read the status entries.
 */
package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.util.FS;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CI status of HEAD's branch, refreshed by OperationsRefresher with the provider the window's OperationsFactory
 * picks, against the Jenkins and TeamCity stand-ins (stubs/JenkinsStub.java, stubs/TeamCityStub.java). The
 * credentials lie in the app context's secure store, as the prompt leaves them.
 */
class CiStatusTest {
  /**
   * The tokens the stubs are started with and accept; a test that stores any other token, such as
   * "wrong", makes the server refuse the refresh.
   */
  private static final String JENKINS_TOKEN = "jenkins-api-token";
  private static final String TEAMCITY_TOKEN = "teamcity-access-token";
  /**
   * An empty ProcessContext with only the interface defaults, handed to every
   * OperationsFactory.create call in these tests.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  /**
   * Set once in startStubs and shared by all tests; each URL is built from the port its stub
   * prints when it starts.
   */
  private static Process jenkins;
  private static Process teamCity;
  private static String jenkinsUrl;
  private static String teamCityUrl;

  @TempDir
  Path dir;
  private Path work;
  private ExecutorService executor;
  private AppContext app;

  @BeforeAll
  static void startStubs() throws Exception {
    // The port argument is "0", but port() reads the port from the stub's first output line, so
    // the URL does not depend on what was passed.
    jenkins = start("stubs/JenkinsStub.java", "0", "jane", JENKINS_TOKEN);
    jenkinsUrl = "http://127.0.0.1:" + port(jenkins) + "/";
    teamCity = start("stubs/TeamCityStub.java", "0", TEAMCITY_TOKEN);
    teamCityUrl = "http://127.0.0.1:" + port(teamCity) + "/";
  }

  @AfterAll
  static void stopStubs() {
    jenkins.destroy();
    teamCity.destroy();
  }

  @BeforeEach
  void createRepositoryAndApp() throws Exception {
    work = dir.resolve("work");
    Files.createDirectories(work);
    // The branch is named main explicitly, because the builds the tests trigger name "main" as
    // HEAD's branch.
    git(ISOLATED, work, "init", "-q", "-b", "main");
    git(ISOLATED, work, "commit", "-q", "--allow-empty", "-m", "A");
    executor = Executors.newCachedThreadPool();
    // Creates the SWT display on the test thread before the AppContext is built; disposeDisplay
    // disposes it again, so each test gets a fresh one.
    Display.getDefault();
    // Background work goes to the test's pool, so shutdownNow in disposeDisplay also stops
    // whatever the app left running.
    final BackgroundExecutor background = executor::execute;
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), Main.createActivationManager(dir, background),
                         background);
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void jenkinsFinishedAndRunningBuildsOfHeadsBranchAreSuccessAndPendingWithTheirCommits() throws Exception {
    // Three builds are set up: the first commit succeeds as refs/remotes/origin/main, the first
    // commit fails on "other", and the second commit runs on main with no result. Only the two
    // builds for main appear, newest first: pending for the second commit, then success for the
    // first.
    final String job = jenkinsJob(JENKINS_TOKEN);
    final String first = git(work, "rev-parse", "HEAD");
    triggerJenkins(job, "refs/remotes/origin/main", first, "SUCCESS");
    triggerJenkins(job, "other", first, "FAILURE");
    git(ISOLATED, work, "commit", "-q", "--allow-empty", "-m", "B");
    final String second = git(work, "rev-parse", "HEAD");
    triggerJenkins(job, "main", second, null);

    final List<StatusEntry> entries = refresh(model()).getCiStatus().getEntries();
    assertEquals(List.of(StatusState.pending, StatusState.success), entries.stream().map(StatusEntry::getState).toList());
    assertEquals(List.of(second, first), entries.stream().map(entry -> entry.getTargetUrl().getName()).toList());
    assertEquals(List.of(Ref2.of("main"), Ref2.of("main")), entries.stream().map(StatusEntry::getCommitId).toList());
    // The running build is the third one triggered on the job, so its context is the job name plus
    // " #3" and its description is "3" alone.
    assertEquals(List.of(job + " #3", "3"), List.of(entries.get(0).getContext(), entries.get(0).getDescription()));
  }

  @Test
  void theRepositoryWindowsModelHoldsHeadsBuildStateAfterItsRefreshWithFiles() throws Exception {
    final String job = jenkinsJob(JENKINS_TOKEN);
    triggerJenkins(job, "main", git(work, "rev-parse", "HEAD"), "SUCCESS");
    GraphModelTest.license(app, null);

    final GraphModelTest.Window window = new GraphModelTest.Window(app, work, executor);
    // Waits until the window's model has a CI status, then checks that the single build on main
    // shows as success.
    assertEquals(List.of(StatusState.success), window.await(model -> model.getCiStatus() != null).getCiStatus().getEntries().stream().map(StatusEntry::getState).toList());
  }

  @Test
  void teamCityFailedBuildIsFailure() throws Exception {
    final String buildType = teamCityServer(TEAMCITY_TOKEN);
    final String head = git(work, "rev-parse", "HEAD");
    queueTeamCity(buildType, "main", head, ",\"status\":\"FAILURE\",\"statusText\":\"Tests failed: 2\"");

    final StatusEntry entry = refresh(model()).getCiStatus().getEntries().get(0);
    assertEquals(StatusState.failure, entry.getState());
    assertEquals(head, entry.getTargetUrl().getName());
    assertEquals("Tests failed: 2", entry.getDescription());
    assertEquals(Ref2.of("main"), entry.getCommitId());
  }

  @Test
  void aRefusedTokenEndsInCancelExceptionAndNoStatusAndIsDroppedFromTheStore() throws Exception {
    final String job = jenkinsJob("wrong");
    triggerJenkins(job, "main", git(work, "rev-parse", "HEAD"), "SUCCESS");
    final GraphState jenkinsModel = model();
    // When the server refuses the token, the refresh ends in a CancelException caused by an
    // ApiException, and the stored secret for that host is cleared to null.
    assertInstanceOf(ApiException.class, assertThrows(CancelException.class, () -> refresh(jenkinsModel)).getCause());
    assertNull(app.getAccountStore().getEntry(HostKeys.fromUrl(jenkinsUrl)).getValue());

    // Removes the job URL so that only teamcity.url configures the next refresh.
    git(work, "config", "--unset", "jenkins.url");
    teamCityServer("wrong");
    final GraphState teamCityModel = model();
    assertThrows(CancelException.class, () -> refresh(teamCityModel));
    assertNull(app.getAccountStore().getEntry(HostKeys.fromUrl(teamCityUrl)).getValue());
  }

  @Test
  void withoutACiSettingThereIsNoProviderAndTheRefresherIsSkipped() throws Exception {
    final GraphState model = model();
    // With neither URL configured, the factory yields no operations and getBaseState returns null,
    // which is the case refresh() asserts never happens.
    assertNull(OperationsFactory.create(app, CONTEXT).createOperations(model.getLayout()));
    assertNull(new OperationsRefresher(OperationsFactory.create(app, CONTEXT)).getBaseState(model));
  }

  @Test
  void anUnchangedResultGivesNoNewModelAndTheSameStatus() throws Exception {
    final String job = jenkinsJob(JENKINS_TOKEN);
    triggerJenkins(job, "main", git(work, "rev-parse", "HEAD"), "SUCCESS");
    final GraphState refreshed = refresh(model());
    final OperationsRefresher refresher = new OperationsRefresher(OperationsFactory.create(app, CONTEXT));
    // Refreshing a model that already carries the status, from a base taken from that same model,
    // returns null instead of a new model.
    assertNull(refresher.refresh(refreshed, refresher.getBaseState(refreshed), new RefreshOptions(), () -> false));
    // A fresh model refreshed again gets the identical status object, not an equal copy.
    assertSame(refreshed.getCiStatus(), refresh(model()).getCiStatus());
  }

  @Test
  void anUnstableJenkinsBuildIsOtherAndAQueuedTeamCityBuildPending() throws Exception {
    final String head = git(work, "rev-parse", "HEAD");
    // A build finished with "UNSTABLE" maps to StatusState.other.
    triggerJenkins(jenkinsJob(JENKINS_TOKEN), "main", head, "UNSTABLE");
    assertEquals(StatusState.other, refresh(model()).getCiStatus().getEntries().get(0).getState());

    git(work, "config", "--unset", "jenkins.url");
    // Passing an empty finished suffix queues the build with no status fields, which maps to
    // pending.
    queueTeamCity(teamCityServer(TEAMCITY_TOKEN), "main", head, "");
    assertEquals(StatusState.pending, refresh(model()).getCiStatus().getEntries().get(0).getState());
  }

  /**
   * Runs OperationsRefresher as GraphModel does after a refresh with files, with the window's factory.
   */
  private GraphState refresh(GraphState model) throws RepoException {
    final OperationsRefresher refresher = new OperationsRefresher(OperationsFactory.create(app, CONTEXT));
    final Object base = refresher.getBaseState(model);
    assertNotNull(base);
    // Takes the new model from the result's first element. This requires the refresh to produce a
    // change, because an unchanged result is null.
    return (GraphState)refresher.refresh(model, base, new RefreshOptions(), () -> false).first;
  }

  private GraphState model() throws Exception {
    return model(work, dir);
  }

  /**
   * The model of the repository as a refresh leaves it: its layout, read from the repository, and the graphs' roots.
   *
   * @param home the user's home, whose configuration the repository's is read with
   */
  static GraphState model(Path work, Path home) throws Exception {
    // The user home is the test's temp dir, so the git config read alongside the repository's is
    // the test's own and not the machine's.
    final StoreOptions options = new StoreOptions(ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile())));
    try (Repository3 repo = Repository3.open2(work, null, options.getAccessMode())) {
      // Git commands run on the calling thread (Runnable::run) and take no action on completion.
      final RefreshContext context = new RefreshContext(RepoContextSettings.of(new ProcessCommand(Path.of("git"), Runnable::run, ProcessMode.DEFAULT,
                                                                                                  CommandAction.NO_OP)));
      final GraphLayout layout = GraphLayout.create(work, new RepositoryHandle(repo), new WorkingTree(work, options), context, options, false);
      // The build callback does nothing, and the layout lookup comes from the registry singleton.
      final GraphBuildInfo info = GraphBuildInfo.create(layout, null, repo, context, Registry2.getInstance()::forLayout, null,
                                                        (commits, remotes, session, task, queries) -> { });
      // All three graph slots share one empty request and one empty Repository2, and the roots are
      // NO_ROOTS.
      final GraphRequest request = new GraphRequest(Set.of(), Set.of(), Set.of(), Set.of(), 0);
      final Repository2 graph = new Repository2(List.of(), Set.of());
      final GraphRoots roots = GraphState.NO_ROOTS;
      final GraphResult graphs = new GraphResult(roots, request, graph, request, graph, request, graph, roots.getTraversalOptions(), null, info, Set.of());
      // The same one-entry target is used both to create the state and to update it.
      final RefreshTarget target = RefreshTarget.empty(1);
      return GraphState.update(GraphState.create(RepositoryLocation.locate(work, options.getAccessMode()), target), layout, null, graphs, info, null, null, null, null,
                               null, PullRequestState.EMPTY, null, target);
    }
  }

  /**
   * Points the repository at a new job and stores the credentials for the server.
   */
  private String jenkinsJob(String token) throws Exception {
    // A random job name per call keeps builds from earlier tests apart, since the stub lives for
    // the whole class.
    final String job = "project-" + UUID.randomUUID();
    git(work, "config", "jenkins.url", jenkinsUrl + "job/" + job);
    // The secret is stored under the server's root URL, not the job URL, as the stub's user name
    // and the token joined by a colon.
    storeSecret(jenkinsUrl, "jane:" + token);
    return job;
  }

  /**
   * @return a new build type
   */
  private String teamCityServer(String token) throws Exception {
    git(work, "config", "teamcity.url", teamCityUrl);
    storeSecret(teamCityUrl, token);
    // A random build type with its dashes removed, so each test's queued builds are separate on
    // the shared server.
    return "Build_" + UUID.randomUUID().toString().replace("-", "");
  }

  private void storeSecret(String url, String secret) {
    // The entry is fetched, given its value and then committed back to the store; setting the
    // value alone is not the last step.
    final RepositorySpec.Entry entry = app.getAccountStore().getEntry(HostKeys.fromUrl(url));
    entry.setValue(secret);
    app.getAccountStore().commit(entry);
  }

  private static void triggerJenkins(String job, String branch, String commit, String result) throws Exception {
    // Builds are always triggered with the accepted token, whatever the repository stores, so the
    // refused-token test still has a build to look up. Leaving out RESULT leaves the build
    // running, which the tests read as pending.
    post(jenkinsUrl + "job/" + job + "/buildWithParameters?BRANCH=" + branch + "&COMMIT=" + commit + (result != null ? "&RESULT=" + result : ""),
         "Basic " + Base64.getEncoder().encodeToString(("jane:" + JENKINS_TOKEN).getBytes(StandardCharsets.UTF_8)), "", 201);
  }

  private static void queueTeamCity(String buildType, String branch, String revision, String finished) throws Exception {
    // The body is built by string concatenation, and `finished` is spliced in before the closing
    // brace. It must therefore be empty or begin with a comma, for example
    // ",\"status\":\"FAILURE\"".
    post(teamCityUrl + "app/rest/buildQueue", "Bearer " + TEAMCITY_TOKEN, "{\"buildType\":{\"id\":\"" + buildType + "\"},\"branchName\":\"" + branch
                                                                          + "\",\"revisions\":{\"revision\":[{\"version\":\"" + revision + "\"}]}" + finished + "}", 200);
  }

  private static void post(String url, String authorization, String body, int expected) throws Exception {
    final HttpURLConnection connection = (HttpURLConnection)URI.create(url).toURL().openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", authorization);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.getBytes(StandardCharsets.UTF_8));
    }
    // The caller gives the success code to expect: 201 for a triggered job, 200 for a queued
    // build.
    assertEquals(expected, connection.getResponseCode());
  }

  private static Process start(String... command) throws Exception {
    // Runs the stub's source file with the current JVM's own java launcher.
    final List<String> arguments = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
    arguments.addAll(List.of(command));
    // Standard error is merged into standard output so that port() reads and drains both.
    return new ProcessBuilder(arguments).redirectErrorStream(true).start();
  }

  private static String port(Process stub) throws Exception {
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // The first line must have the form "port N". If the stub exits before printing, readLine
    // returns null and this line throws.
    final String port = reader.readLine().substring("port ".length());
    // Keeps reading the rest of the output so the stub never blocks on a full pipe. The thread is
    // a daemon, so it does not keep the test JVM alive.
    final Thread drain = new Thread(() -> reader.lines().forEach(line -> { }));
    drain.setDaemon(true);
    drain.start();
    return port;
  }
}
