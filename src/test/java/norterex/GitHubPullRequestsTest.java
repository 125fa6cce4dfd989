/*
 * Tests start one stub server process for the whole class, read the port and each user's token
 * from its output, and point the github.url and github.apiUrl properties at it. Each test gets a
 * fresh cached pool and an AppContext with alice's account registered. Repositories are created
 * with their origin set to a bare copy under the served directory. Server state is set up through
 * the rest helper, acting as different users. The application's service, refresher, client, run
 * fetcher and cache are then checked against that state.
 */
package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GitHub pull-request client against the stand-in (stubs/GitHubStub.java) as github.com (`github.url`,
 * `github.apiUrl`), with alice's account: a repository's open pull requests, the refresh of a window's, review
 * comments, Actions runs and the CI status they give.
 */
class GitHubPullRequestsTest {
  /**
   * An empty process context shared by every connection and client built here.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  /**
   * Static, so it lives for the whole class. The stub serves bare repositories from here under
   * owner/name.git.
   */
  @TempDir
  static Path served;
  private static Process stub;
  static String url;
  /**
   * Each user name passed to the stub mapped to the token it printed. rest uses these to act as
   * that user.
   */
  static final Map<String, String> tokens = new HashMap<>();

  @TempDir
  Path dir;
  private ExecutorService executor;
  private AppContext app;

  @BeforeAll
  static void startStub() throws Exception {
    // Runs the stub's single Java source file with the current JDK and classpath, passing the
    // served directory and the three user names. stderr is merged into stdout so that a single
    // reader gets everything.
    stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                              "stubs/GitHubStub.java", "0", served.toString(), "alice", "bob", "carol").redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
    // Reads startup lines until all three tokens are known. A "port" line gives the base URL.
    while (tokens.size() < 3) {
      final String[] line = reader.readLine().split(" ");
      if (line[0].equals("port")) {
        url = "http://localhost:" + line[1] + "/";
      } else if (line[0].equals("token")) {
        tokens.put(line[1], line[2]);
      }
    }
    // Keeps reading the stub's remaining output on a daemon thread. Otherwise a full pipe could
    // block the stub, and the daemon flag keeps the thread from holding the JVM open.
    final Thread drain = new Thread(() -> reader.lines().forEach(line -> { }));
    drain.setDaemon(true);
    drain.start();
    System.setProperty("github.url", url);
    System.setProperty("github.apiUrl", url);
  }

  @AfterAll
  static void stopStub() {
    stub.destroy();
    System.clearProperty("github.url");
    System.clearProperty("github.apiUrl");
  }

  @BeforeEach
  void createAppWithAlicesAccount() throws Exception {
    executor = Executors.newCachedThreadPool();
    // Creates the display on this thread before the AppContext is built.
    Display.getDefault();
    final BackgroundExecutor background = executor::execute;
    app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(dir.resolve(Main.SETTINGS_FILE)), Main.createActivationManager(dir, background), background);
    addAlicesAccount(app);
  }

  /**
   * Registers the hosting providers with alice's github.com account, the stand-in.
   */
  static void addAlicesAccount(AppContext app) throws Exception {
    // Registers the providers for the hobby license, then replaces the GitHub settings so that
    // only alice's account is configured.
    Main.registerHostingProviders(app, () -> LicenseType.hobby);
    final GitHubAccount account = new GitHubAccount(new Object());
    account.setToken(tokens.get("alice"), null);
    account.setAccount("alice");
    // Repository access authenticates with the account's token as well.
    account.setUseOAuthRepositoryAuthentication(true);
    final RemoteConfigAdapter adapter = HostingProviderStore.findById("github").createSettings(app.getHostingProviders().getSettings());
    adapter.setOverride(account);
    app.getHostingProviders().setProviders(List.of(adapter));
  }

  @AfterEach
  void disposeDisplay() {
    // Interrupts running work, and disposes the display so the next test starts with a new one.
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void theOverviewHasTheOpenPullRequestsTheViewerAuthoredIsAssignedToOrAskedToReviewOldestFirst() throws Exception {
    final GitHubHostingService service = service(repository("overview"), new GitHubPullRequestCache());
    // Pull numbers follow creation order, so this is #1, and the next ones are #2, #3 and #4,
    // matching the numbers used in the paths below.
    final String authored = openPull("overview", "alice", "f1");
    final String assigned = openPull("overview", "bob", "f2");
    rest("POST", "repos/alice/overview/issues/2/assignees", "bob", "{\"assignees\":[\"alice\"]}");
    final String reviewed = openPull("overview", "bob", "f3");
    rest("POST", "repos/alice/overview/pulls/3/requested_reviewers", "bob", "{\"reviewers\":[\"alice\"]}");
    openPull("overview", "bob", "f4");
    // #4 is assigned to another user and does not involve the viewer, so it must be left out.
    rest("POST", "repos/alice/overview/issues/4/assignees", "bob", "{\"assignees\":[\"carol\"]}");

    final Pair overview = service.fetchOverview();
    // Expected in creation order, oldest first. The second part of the pair is the viewing user.
    assertEquals(List.of(authored, assigned, reviewed), ids((List<PullRequestNode>) overview.first));
    assertEquals(new UserRef("alice"), overview.second);

    rest("PATCH", "repos/alice/overview/pulls/2", "bob", "{\"state\":\"closed\"}");
    // Closing #2 removes it from the next overview.
    assertEquals(List.of(authored, reviewed), ids((List<PullRequestNode>) service.fetchOverview().first));
  }

  @Test
  void theOverviewOfAForkHasTheViewersPullRequestsOfItsParent() throws Exception {
    final Path work = repository("parent");
    // Makes a copy of the repository under carol's account and points the work tree's origin at
    // that copy.
    git(work, "clone", "-q", "--bare", served.resolve("alice/parent.git").toString(), served.resolve("carol/parent.git").toString());
    git(work, "remote", "set-url", "origin", url + "carol/parent.git");
    final String authored = openPull("parent", "alice", "f1");
    // The pull request was opened on alice's repository, yet it is expected in the overview taken
    // through carol's copy.
    assertEquals(List.of(authored), ids((List<PullRequestNode>) service(work, new GitHubPullRequestCache()).fetchOverview().first));
  }

  @Test
  void theRefresherCallsBackWithTheWindowsOpenPullRequestsAndWithNullsWithoutAGitHubRemote() throws Exception {
    final Path work = repository("refresh");
    final String authored = openPull("refresh", "alice", "f1");
    final ContentSource window = ContentSource.fromSource(CiStatusTest.model(work, dir).getLayout());
    // The window's origin is on the configured GitHub host, so the handler accepts it.
    assertTrue(new GithubProjectHandler(app).isConfigured(window, app));
    assertEquals(List.of(authored), ids(refresh(window)));

    // A remote on another host leaves the window without a GitHub remote, and the refresher calls
    // back with null.
    git(work, "remote", "set-url", "origin", "https://example.org/alice/refresh.git");
    final ContentSource elsewhere = ContentSource.fromSource(CiStatusTest.model(work, dir).getLayout());
    assertFalse(new GithubProjectHandler(app).isConfigured(elsewhere, app));
    assertNull(refresh(elsewhere));
  }

  @Test
  void aCommentAtADiffPositionIsListedBackAtItsPathAndPositionAsIsAReplyAPositionOutsideTheDiffFails() throws Exception {
    final Path work = repository("comments");
    final String id = openPull("comments", "bob", "f1");
    final RepositoryModel repository = (RepositoryModel) binding(work).second.getSource();
    // Builds the client as alice. The pull request was opened by bob.
    final GitHubClient client = (GitHubClient) GitHubOperationBase.createClient(true, app, ContentSource.fromSource(CiStatusTest.model(work, dir).getLayout()),
                                                                                repository, app.getMessageBundle(), CONTEXT).a;
    final PullRequestNode pullRequest = client.getPullRequest(id);
    final GitHubPullRequestCache cache = new GitHubPullRequestCache();

    // The diff of a.txt has one hunk of six lines: two context lines, the removed and the added
    // third line, and two more context lines. Position 4 is the added line.
    final PostedComment comment = (PostedComment) cache.execute(s -> s.postComment(pullRequest, FilePathSpec.parse("a.txt"), 4, "Why three?"), client);
    final PostedComment reply = (PostedComment) cache.execute(s -> s.reply(comment.getId(), pullRequest), client);
    final JSONArray listed = (JSONArray) rest("GET", "repos/alice/comments/pulls/1/comments", "bob", null);
    assertEquals(List.of(List.of(comment.getId(), "a.txt", 4L, "Why three?"), List.of(reply.getId(), "a.txt", 4L, "Why three?")),
                 listed.stream().map(c -> List.of(((JSONObject) c).get("node_id"), ((JSONObject) c).get("path"), ((JSONObject) c).get("position"),
                                                  ((JSONObject) c).get("body"))).toList());
    // The reply points at the first comment's numeric id, not at its node id.
    assertEquals(((JSONObject) listed.get(0)).get("id"), ((JSONObject) listed.get(1)).get("in_reply_to_id"));

    client.deleteComment(reply.getId());
    assertEquals(1, ((JSONArray) rest("GET", "repos/alice/comments/pulls/1/comments", "bob", null)).size());
    // Position 7 lies past the six-line hunk, so posting there fails with the server's message.
    assertEquals("Pull request review thread position is invalid",
                 assertThrows(GitHubRequestException.class, () -> client.postComment(pullRequest, FilePathSpec.parse("a.txt"), 7, "Past the end")).getMessage());
  }

  @Test
  void eachBranchGetsItsNewestPushRunPerAcceptedWorkflowAndAPullRequestItsPullRequestRun() throws Exception {
    final Path work = repository("runs");
    // Only the CI and Lint workflows are accepted, so Deploy's runs are ignored.
    git(work, "config", "--add", "github.workflow", "CI");
    git(work, "config", "--add", "github.workflow", "Lint");
    postRun("runs", "CI", "main", "push", "completed", "success");
    // Posted after the successful run, so this failure is CI's newest run on main.
    postRun("runs", "CI", "main", "push", "completed", "failure");
    postRun("runs", "Lint", "main", "push", "in_progress", null);
    postRun("runs", "Deploy", "main", "push", "completed", "success");
    postRun("runs", "CI", "f1", "pull_request", "completed", "success");
    // A push run on f1. The pull request itself must get only its pull_request run.
    postRun("runs", "CI", "f1", "push", "completed", "failure");
    final ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding = binding(work);
    final RepositoryModel repository = (RepositoryModel) binding.second.getSource();
    final GitHubConnection connection = GitHubProviders.createConnection(binding.third, app, CONTEXT);
    // Pairs f1 with its current head commit, which is how the runs for a pull request are asked
    // for.
    final RefRequest request = new RefRequest(Ref2.of("f1"), ObjectKeyFactory.parse(git(work, "rev-parse", "f1")));

    final Pair runs = RunFetcher.create(repository, connection, executor).findRuns(repository, connection, Set.of(Ref2.of("main")), Set.of(request),
                                                                                  RunConfig.create(CiStatusTest.model(work, dir).getLayout().getConfig()), () -> { });
    final List<WorkflowRun> main = ((MultiValueMap<Ref2, WorkflowRun>) runs.first).get(Ref2.of("main"));
    // Compared as maps, so the order of main's two runs does not matter. An in_progress run reads
    // as pending.
    assertEquals(Map.of("CI", RunStatus.failure, "Lint", RunStatus.pending), Map.of(main.get(0).getWorkflowName(), main.get(0).getStatus(),
                                                                                   main.get(1).getWorkflowName(), main.get(1).getStatus()));
    assertEquals(2, main.size());
    final List<WorkflowRun> pullRequest = ((MultiValueMap<RefRequest, WorkflowRun>) runs.second).get(request);
    assertEquals(List.of(RunStatus.success), pullRequest.stream().map(WorkflowRun::getStatus).toList());
    assertTrue(pullRequest.get(0).isPullRequest());
  }

  @Test
  void actionsWithASuccessfulRunOfHeadsBranchGiveSuccessThroughTheRefresher() throws Exception {
    final Path work = repository("status");
    postRun("status", "CI", "main", "push", "completed", "success");
    final GraphState model = CiStatusTest.model(work, dir);
    final OperationsRefresher refresher = new OperationsRefresher(OperationsFactory.create(app, CONTEXT));

    // Runs the refresh as a whole and takes the first CI status entry of the new state. The cancel
    // check always answers false.
    final StatusEntry entry = ((GraphState) refresher.refresh(model, refresher.getBaseState(model), new RefreshOptions(), () -> false).first).getCiStatus()
      .getEntries().get(0);
    // The status is reported for main, and its target's name is main's commit id.
    assertEquals(List.of(StatusState.success, "CI", Ref2.of("main"), git(work, "rev-parse", "main")),
                 List.of(entry.getState(), entry.getContext(), entry.getCommitId(), entry.getTargetUrl().getName()));
  }

  @Test
  void theSearchAsksForTheInvolvedUserAndForBaseAndHead() {
    final StringBuilder query = new StringBuilder();
    PullRequestFilter.involving(new UserRef("alice")).appendQueryString(query);
    QueryStringAppender.ofBaseAndHead(Ref2.of("main"), Ref2.of("feature")).appendQueryString(query);
    // Each appended term starts with a space.
    assertEquals(" involves:alice base:main head:feature", query.toString());
  }

  @Test
  void aGraphQlErrorAnswerIsARepoExceptionWithGitHubsMessage() throws Exception {
    final Path work = repository("present");
    // The origin names a repository the server does not have.
    git(work, "remote", "set-url", "origin", url + "alice/missing.git");
    final RepoException e = assertThrows(RepoException.class, () -> service(work, new GitHubPullRequestCache()).fetchOverview());
    assertEquals("GitHub request failed", e.getMessage());
    // The message is generic, and the details carry GitHub's own error text.
    assertEquals("Could not resolve to a Repository with the name 'alice/missing'.", e.getDetails());
  }

  @Test
  void aPullRequestTheServerNoLongerKnowsIsDroppedFromTheCache() throws Exception {
    final Path work = repository("forgotten");
    final GitHubPullRequestCache cache = new GitHubPullRequestCache();
    final ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding = binding(work);
    final RepositoryModel repository = (RepositoryModel) binding.second.getSource();
    final PullRequestBranch branch = new PullRequestBranch(repository, Ref2.of("main"), new CommitHead(ObjectKeyFactory.parse(git(work, "rev-parse", "main"))));
    // A pull request the server has never had, held only by the cache.
    final PullRequestNode forgotten = new PullRequestNode("PR_forgotten", 9, "Forgotten", true, new Date(0), new UserRef("alice"), Set.of(), Set.of(), Set.of(),
                                                          branch, branch, List.of());
    // Seeds the cache by returning the pull request from the executed call.
    cache.execute(s -> forgotten, new GitHubClient(repository, GitHubProviders.createConnection(binding.third, app, CONTEXT)));
    assertEquals(List.of(forgotten), cache.getPullRequests());

    service(work, cache).fetchOverview();
    // An overview fetch drops cached pull requests the server no longer returns.
    assertEquals(List.of(), cache.getPullRequests());
  }

  private GitHubHostingService service(Path work, GitHubPullRequestCache cache) throws Exception {
    final ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding = binding(work);
    // Builds the service from the window's layout and the binding resolved for the work tree.
    return new GitHubHostingService(CiStatusTest.model(work, dir).getLayout(), binding.second, binding.third, cache, app, CONTEXT);
  }

  private ConfigData<GitHubConnectionFactory, ItemBinding, GitHubSettings> binding(Path work) throws Exception {
    return GitHubProviders.resolveBinding(CiStatusTest.model(work, dir).getLayout(), app.getHostingProviders());
  }

  /**
   * Runs the window's refresh as its caller does, and waits for the callback in the UI thread.
   *
   * @return the pull requests called back
   */
  private Collection<PullRequestNode> refresh(ContentSource window) throws Exception {
    final List<Object[]> results = new ArrayList<>();
    // Only the pull requests argument of the callback is kept.
    new GithubProjectHandler(app).createRefresher(window, false, null, null, (project, pullRequests, hasMore, error, key) -> results.add(new Object[]{pullRequests}),
                                                  app, CONTEXT).refresh(ProgressMonitor.NONE, LineListener.NONE);
    final long end = System.currentTimeMillis() + 20_000;
    // Dispatches UI events until the callback has arrived or 20 seconds have passed.
    while (results.isEmpty() && System.currentTimeMillis() < end) {
      Display.getDefault().readAndDispatch();
    }
    assertFalse(results.isEmpty(), "no callback");
    return (Collection<PullRequestNode>) results.get(0)[0];
  }

  private static List<String> ids(Collection<PullRequestNode> pullRequests) {
    return pullRequests.stream().map(PullRequestNode::getId).toList();
  }

  /**
   * A work tree with main's a.txt of five lines and the branches f1 to f4 that change its third line, its remote
   * origin the stand-in's bare copy alice/NAME.git.
   */
  private Path repository(String name) throws Exception {
    // Local commits use the isolated setup. The bare copy and the remote are then made with plain
    // git calls.
    final Path work = GitTestSupport.init(dir.resolve(name));
    GitTestSupport.write(work, "a.txt", "1\n2\n3\n4\n5\n");
    git(ISOLATED, work, "add", "a.txt");
    git(ISOLATED, work, "commit", "-q", "-m", "five lines");
    for (int i = 1; i <= 4; i++) {
      git(ISOLATED, work, "checkout", "-q", "-b", "f" + i, "main");
      GitTestSupport.write(work, "a.txt", "1\n2\nthree " + i + "\n4\n5\n");
      git(ISOLATED, work, "commit", "-q", "-a", "-m", "line three, " + i);
    }
    git(ISOLATED, work, "checkout", "-q", "main");
    // Publishes the repository as alice/NAME.git in the served directory.
    git(work, "clone", "-q", "--bare", work.toString(), served.resolve("alice").resolve(name + ".git").toString());
    git(work, "remote", "add", "origin", url + "alice/" + name + ".git");
    return work;
  }

  /**
   * @return the pull request's node id
   */
  static String openPull(String repository, String author, String head) throws Exception {
    // The JSON is built by string concatenation, so head must not contain a double quote.
    return (String) ((JSONObject) rest("POST", "repos/alice/" + repository + "/pulls", author,
                                       "{\"title\":\"" + head + "\",\"head\":\"" + head + "\",\"base\":\"main\"}")).get("node_id");
  }

  private static void postRun(String repository, String workflow, String branch, String event, String status, String conclusion) throws Exception {
    // Map.of refuses null values, so the runs are copied into a HashMap, which can store a null
    // conclusion. A null conclusion is then sent as JSON null.
    final Map<String, String> run = new HashMap<>(Map.of("repository", "alice/" + repository, "workflow", workflow, "head_branch", branch, "event", event,
                                                         "status", status));
    run.put("conclusion", conclusion);
    // Goes to the stub's own endpoint, which records a workflow run.
    rest("POST", "_stub/runs", "alice", JSONValue.toJSONString(run));
  }

  static Object rest(String method, String path, String user, String body) throws Exception {
    // Sends the user's token in the Authorization header and targets the api/v3/ path. It sends an
    // empty body when body is null.
    final HttpResponse<String> response = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(url + "api/v3/" + path)).header("Authorization", "token " + tokens.get(user))
        .method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    // Any status of 300 or above fails the test, with the response body as the message.
    assertTrue(response.statusCode() < 300, response.body());
    return JSONValue.parse(response.body());
  }
}
