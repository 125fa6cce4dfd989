/*
 * Runs pull-request comment actions end to end against two stub servers: the hosting stub launched
 * as a separate Java process for Azure DevOps threads, and the GitHub stub from
 * GitHubPullRequestsTest. Each test builds a repository with git through gitHubRepository,
 * azureRepository or twoFilesChanged, runs an action through comment or run with the same set of
 * context arguments, and reads back what the stub stored over its REST API. The diff-position
 * tests need no server: Recorder subclasses DiffCommentAdder and captures the positions it
 * computes. A new executor and app are made before each test; after it the executor is shut down
 * and the default display disposed.
 */
package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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
 * Comments on pull request lines, run as ActionRunner.run would run them: GitHub review comments against the GitHub
 * stand-in, on pull requests the repository view's model fetched; Azure DevOps threads against the hosting stand-in
 * (stubs/HostingStub.java); the diff positions of line comments on local commits.
 */
class PullRequestCommentsTest {
  /**
   * An anonymous ProcessContext with no overrides, passed to every command context here.
   */
  private static final ProcessContext CONTEXT = new ProcessContext() {
  };

  @TempDir
  static Path served;
  @TempDir
  static Path gitHubServed;
  /**
   * The Azure stub's process, plus the base URL and bearer token it prints at startup, shared by
   * all tests.
   */
  private static Process azureStub;
  private static String azureUrl;
  private static String azureToken;

  @TempDir
  Path dir;
  private ExecutorService executor;
  private AppContext app;

  @BeforeAll
  static void startStub() throws Exception {
    // The bare repository under served is created before the stub starts, for the stub to serve.
    git(served, "init", "-q", "--bare", served.resolve("azure/a.git").toString());
    // Started in Java source-file mode; port argument 0 lets the stub take a free port.
    azureStub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/HostingStub.java", "0", served.toString(), "jane")
      .redirectErrorStream(true).start();
    final BufferedReader reader = new BufferedReader(new InputStreamReader(azureStub.getInputStream(), StandardCharsets.UTF_8));
    // The stub's first two output lines are "port N" and "token T"; the prefixes are cut off to
    // form the base URL and the bearer token.
    azureUrl = "http://localhost:" + reader.readLine().substring("port ".length()) + "/";
    azureToken = reader.readLine().substring("token ".length());
    // The rest of the stub's output is read away on a daemon thread so the stub never blocks on a
    // full pipe and the thread never keeps the JVM alive.
    final Thread drain = new Thread(() -> reader.lines().forEach(line -> { }));
    drain.setDaemon(true);
    drain.start();
    GitHubPullRequestsTest.served = gitHubServed;
    GitHubPullRequestsTest.startStub();
  }

  @AfterAll
  static void stopStub() {
    azureStub.destroy();
    GitHubPullRequestsTest.stopStub();
  }

  @BeforeEach
  void createApp() throws Exception {
    executor = Executors.newCachedThreadPool();
    app = GraphModelTest.createApp(dir, executor, null);
  }

  @AfterEach
  void disposeDisplay() {
    executor.shutdownNow();
    Display.getDefault().dispose();
  }

  @Test
  void aGitHubCommentOnAChangedLineOfAFetchedPullRequestsMergeCommitReachesTheStandInAtThePositionGitsDiffGives() throws Exception {
    final Path work = gitHubRepository("positioned");
    final PullRequestStore store = new PullRequestStore();
    final GraphState model = fetched(work, store);
    final ObjectKey merge = ObjectKeyFactory.parse(git(work, "rev-parse", "refs/pull-requests/1"));
    comment(store, model, merge, work);

    final List<String> diff = List.of(git(work, "diff", "main", merge.getName()).split("\n"));
    // Positions count from the first hunk header: with git's three context lines the hunk is the
    // header, " 1", " 2", "-3", "+three", so "+three" lies 4 lines below the header and the
    // expected position is 4.
    final long position = diff.indexOf("+three") - diff.indexOf(diff.stream().filter(line -> line.startsWith("@@")).findFirst().orElseThrow());
    // Reads back the first review comment the GitHub stub holds for pull request 1.
    final JSONObject posted = (JSONObject) ((JSONArray) GitHubPullRequestsTest.rest("GET", "repos/alice/positioned/pulls/1/comments", "alice", null)).getFirst();
    assertEquals(List.of("a.txt", position, "Why three?"), List.of(posted.get("path"), posted.get("position"), posted.get("body")));
  }

  @Test
  void aGitHubCommentOnACommitOfNoFetchedPullRequestOrOnAPullRequestThatMovedOnIsRefused() throws Exception {
    final Path work = gitHubRepository("refused");
    final PullRequestStore store = new PullRequestStore();
    final GraphState model = fetched(work, store);
    final ObjectKey main = ObjectKeyFactory.parse(git(work, "rev-parse", "main"));
    // main belongs to no fetched pull request, so the comment is refused.
    assertEquals("Could not determine pull request to comment on", assertThrows(RepoException.class, () -> comment(store, model, main, work)).getMessage());

    // Pushing a new commit to feature moves the pull request on, while the clone's
    // refs/pull-requests/1 still holds the merge fetched earlier; commenting on that merge is then
    // refused and the stub holds no comment.
    git(ISOLATED, work, "checkout", "-q", "feature");
    GitTestSupport.write(work, "b.txt", "b\n");
    git(ISOLATED, work, "add", "b.txt");
    git(ISOLATED, work, "commit", "-q", "-m", "moved on");
    git(work, "push", "-q", "origin", "feature");
    final ObjectKey merge = ObjectKeyFactory.parse(git(work, "rev-parse", "refs/pull-requests/1"));
    assertEquals("Pull request refers to a different commit.", assertThrows(RepoException.class, () -> comment(store, model, merge, work)).getMessage());
    assertEquals(0, ((JSONArray) GitHubPullRequestsTest.rest("GET", "repos/alice/refused/pulls/1/comments", "alice", null)).size());
  }

  @Test
  void anAzureCommentOnLineThreeOfAFileOfPullRequestSevenStartsOneThreadThereAPlainCommitIsRefused() throws Exception {
    final Path work = azureRepository(7);
    final ObjectKey merge = ObjectKeyFactory.parse(git(work, "rev-parse", "refs/pull-requests/7"));
    run(new AzureCommentAction(merge, new ParentKind(FilePathSpec.parse("a.txt"), false), 3, "Why three?", CommitProvider.GRAPH, app), work);

    final JSONObject thread = (JSONObject) threads(7).get(0);
    assertEquals(1, threads(7).size());
    assertEquals(List.of("/a.txt", 3L, "Why three?"), List.of(((JSONObject) thread.get("threadContext")).get("filePath"),
                                                              ((JSONObject) ((JSONObject) thread.get("threadContext")).get("rightFileStart")).get("line"),
                                                              ((JSONObject) ((JSONArray) thread.get("comments")).get(0)).get("content")));

    final ObjectKey head = ObjectKeyFactory.parse(git(work, "rev-parse", "main"));
    // main is an ordinary commit with no pull-request ref, so the action refuses it.
    assertEquals("Can't add comment to plain commit.", assertThrows(RepoException.class, () -> run(
      new AzureCommentAction(head, new ParentKind(FilePathSpec.parse("a.txt"), false), 3, "Plain", CommitProvider.GRAPH, app), work)).getMessage());
  }

  @Test
  void anAzureCommentEditedRepliedToAndDeletedThroughTheFactorysNodesShowsEachChangeAsDoesACommentOnThePullRequest() throws Exception {
    final Path work = azureRepository(8);
    final TreeNodeFactory factory = new TreeNodeFactory(app, CommitProvider.GRAPH);
    final ObjectKey merge = ObjectKeyFactory.parse(git(work, "rev-parse", "refs/pull-requests/8"));
    run(factory.createNode(merge, new ParentKind(FilePathSpec.parse("a.txt"), true), 2, "Old two", source(work), azureRepo(), app, ActionPolicy.DEFAULT, CONTEXT), work);
    final long threadId = (Long) ((JSONObject) threads(8).getLast()).get("id");
    final AzureNode node = new AzureNode(new PullRequestId(8), threadId, 1);

    run(factory.createNamedNode(node, "Old two, edited", source(work), azureRepo(), ActionPolicy.DEFAULT, CONTEXT), work);
    run(factory.createSpecialNode(node, "A reply", source(work), azureRepo(), ActionPolicy.DEFAULT, CONTEXT), work);
    // The reply is comment 2 with parent 1; the root comment has parent 0.
    assertEquals(List.of(List.of(1L, 0L, "Old two, edited", false), List.of(2L, 1L, "A reply", false)), comments(8, threadId));
    run(factory.createPlainNode(node, source(work), azureRepo(), ActionPolicy.DEFAULT, CONTEXT), work);
    // Deleting leaves the comment in the thread with isDeleted set, while the reply stays
    // untouched.
    assertEquals(List.of(List.of(1L, 0L, "Old two, edited", true), List.of(2L, 1L, "A reply", false)), comments(8, threadId));

    // A comment on the pull request itself opens a general thread with no threadContext.
    run(factory.createRefNode(new AzureRef(new PullRequestId(8)), "Looks good", source(work), ActionPolicy.DEFAULT, app, CONTEXT), work);
    final JSONObject general = (JSONObject) threads(8).getLast();
    assertEquals(List.of("Looks good"), ((List<JSONObject>) general.get("comments")).stream().map(c -> c.get("content")).toList());
    assertEquals(null, general.get("threadContext"));
  }

  @Test
  void positionsCountFromEachFilesFirstHunkHeaderOnThroughLaterHunks() throws Exception {
    final Path work = twoFilesChanged();
    final Recorder recorder = new Recorder();
    recorder.addComment(head(work), FilePathSpec.parse("a.txt"), 14, false, operation(work));
    recorder.addComment(head(work), FilePathSpec.parse("a.txt"), 2, false, operation(work));
    recorder.addComment(head(work), FilePathSpec.parse("b.txt"), 9, false, operation(work));
    assertEquals(List.of("13 15 15 ADDED", "4 3 3 ADDED", "5 10 10 ADDED"), recorder.added);
  }

  @Test
  void aLineAfterTheLastHunkALineOfAFileOutsideTheDiffAndATooLargeDiffAreRefused() throws Exception {
    final Path work = twoFilesChanged();
    final Recorder recorder = new Recorder();
    assertEquals("Comments can only be added for modified lines.",
                 assertThrows(RepoException.class, () -> recorder.addComment(head(work), FilePathSpec.parse("a.txt"), 19, false, operation(work))).getDetails());
    assertEquals(List.of("null 20 20 COMMON"), recorder.added);
    // c.txt is unchanged, so it is refused before addCommentAt runs, as the unchanged count at the
    // end shows.
    assertEquals("Line number can't be located.",
                 assertThrows(RepoException.class, () -> recorder.addComment(head(work), FilePathSpec.parse("c.txt"), 1, false, operation(work))).getDetails());
    // With the limit lowered to 100, the same a.txt comment that succeeded earlier is refused; the
    // property is cleared afterwards so it cannot leak into later tests.
    System.setProperty("hosting.comments.maxDiffSize", "100");
    try {
      assertEquals("Diff is too large to be processed.",
                   assertThrows(RepoException.class, () -> recorder.addComment(head(work), FilePathSpec.parse("a.txt"), 14, false, operation(work))).getMessage());
    }
    finally {
      System.clearProperty("hosting.comments.maxDiffSize");
    }
    // Only the line-20 attempt reached addCommentAt; the three refusals after it were decided
    // earlier.
    assertEquals(1, recorder.added.size());
  }

  /**
   * Records where the comment would be added; only a line with a diff position takes one.
   */
  private static final class Recorder extends DiffCommentAdder {
    /**
     * Each entry is "position oldLine newLine type", in call order.
     */
    final List<String> added = new ArrayList<>();

    @Override
    public boolean addCommentAt(Integer patchPosition, int oldLine, int newLine, CommentType type) {
      added.add(patchPosition + " " + oldLine + " " + newLine + " " + type);
      // Returning false for a line without a position is what makes the adder refuse it.
      return patchPosition != null;
    }
  }

  /**
   * Comments on line 3 of a.txt of the commit, with the window's pull-request store.
   */
  private void comment(PullRequestStore store, GraphState model, ObjectKey commit, Path work) throws Exception {
    // Connecting with the given store makes the action see the pull requests the window fetched
    // into that store.
    final RepositoryModel repository = (RepositoryModel) new GitHubProviders(app, store, CONTEXT).tryConnect(model.getLayout()).getConnection().getSource();
    // Index 2 addresses a.txt's third line.
    new PullRequestCommentAction(store, app, commit, 2, FilePathSpec.parse("a.txt"), "Why three?").run(
      ContentSource.fromSource(model.getLayout()), repository, operation(work), new CommandContext(work, CONTEXT), new CommandOptions() { }, new CommandLog() { },
      ProgressMonitor.NONE, LineListener.NONE, CONTEXT);
  }

  /**
   * @return the repository view's model once it has fetched the pull request, its cache in the store
   */
  private GraphState fetched(Path work, PullRequestStore store) throws Exception {
    // A set source ref on the single pull request means its merge has been fetched, not just
    // listed.
    return new GraphModelTest.Window(app, work, executor, new GitHubProviders(app, store, CONTEXT)).await(
      model -> model.getPullRequestState().getPullRequests().size() == 1 && ((PullRequestItem) model.getPullRequestState().getPullRequests().get(0)).getSourceRef() != null);
  }

  /**
   * The GitHub stand-in's alice/NAME, main's a.txt of five lines, and alice's pull request #1 of branch feature, which
   * changes its third line; a clone with a local branch feature and alice's account, git taking her token from a
   * credential helper.
   */
  private Path gitHubRepository(String name) throws Exception {
    // The seed is left on main so the bare copy's HEAD is main; the pull request then asks to
    // merge feature.
    final Path seed = fiveLinesAndFeature(dir.resolve("seed"));
    git(ISOLATED, seed, "checkout", "-q", "main");
    git(seed, "clone", "-q", "--bare", seed.toString(), gitHubServed.resolve("alice").resolve(name + ".git").toString());
    GitHubPullRequestsTest.openPull(name, "alice", "feature");
    GitHubPullRequestsTest.addAlicesAccount(app);
    return PullRequestStateTest.cloneAsAlice(dir, name);
  }

  /**
   * @return a new repository: main's a.txt of five lines, checked out branch feature changing its third line
   */
  private static Path fiveLinesAndFeature(Path repo) throws Exception {
    GitTestSupport.init(repo);
    GitTestSupport.write(repo, "a.txt", "1\n2\n3\n4\n5\n");
    git(ISOLATED, repo, "add", "a.txt");
    git(ISOLATED, repo, "commit", "-q", "-m", "five lines");
    git(ISOLATED, repo, "checkout", "-q", "-b", "feature");
    GitTestSupport.write(repo, "a.txt", "1\n2\nthree\n4\n5\n");
    git(ISOLATED, repo, "commit", "-q", "-a", "-m", "line three");
    return repo;
  }

  /**
   * Every action here runs against the Azure repository description and a new operation context on
   * the work tree.
   */
  private void run(ActionRunner action, Path work) throws Exception {
    action.run(source(work), azureRepo(), operation(work), new CommandContext(work, CONTEXT), new CommandOptions() { }, new CommandLog() { }, ProgressMonitor.NONE,
               LineListener.NONE, CONTEXT);
  }

  /**
   * A work tree with main's a.txt of five lines, the remote origin the stand-in's azure/azure/_git/a, Jane's Azure
   * DevOps account (her personal token) and the pull request fetched: branch feature's third line merged into main, at
   * refs/pull-requests/NUMBER.
   */
  private Path azureRepository(int number) throws Exception {
    final Path work = fiveLinesAndFeature(dir.resolve("azure"));
    // The merge is made on a detached HEAD so main keeps its five lines and only
    // refs/pull-requests/NUMBER points at the merge.
    git(ISOLATED, work, "checkout", "-q", "--detach", "main");
    git(ISOLATED, work, "merge", "-q", "--no-ff", "-m", "Merge pull request 7", "feature");
    git(work, "update-ref", "refs/pull-requests/" + number, "HEAD");
    git(ISOLATED, work, "checkout", "-q", "main");
    git(work, "remote", "add", "origin", azureUrl + "azure/azure/_git/a");

    // Jane's account uses the stub's URL and printed token; installing the override as the only
    // provider sends every Azure call to the stub.
    final AzureConfigState account = new AzureConfigState(new Object());
    account.setRootUrl(RemoteUrl.parse(azureUrl));
    account.setAccountInfo(new ActivationResult<>("id-jane", "jane@example.com", Set.of("azure")));
    account.setManualAccessToken(azureToken);
    final AzureConfigStore adapter = new AzureConfigStore(null, app.getHostingProviders().getSettings());
    adapter.setOverride(account);
    app.getHostingProviders().setProviders(List.of(adapter));
    return work;
  }

  /**
   * a.txt and b.txt of twenty lines; HEAD changes a.txt's lines 3 and 15 and b.txt's line 10.
   */
  private Path twoFilesChanged() throws Exception {
    final Path work = GitTestSupport.init(dir.resolve("local"));
    final StringBuilder lines = new StringBuilder();
    for (int i = 1; i <= 20; i++) {
      lines.append(i).append('\n');
    }
    // c.txt is committed too but never changed, so it lies outside HEAD's diff.
    for (String name : List.of("a.txt", "b.txt", "c.txt")) {
      GitTestSupport.write(work, name, lines.toString());
    }
    git(ISOLATED, work, "add", ".");
    git(ISOLATED, work, "commit", "-q", "-m", "twenty lines");
    GitTestSupport.write(work, "a.txt", lines.toString().replace("\n3\n", "\nthree\n").replace("\n15\n", "\nfifteen\n"));
    GitTestSupport.write(work, "b.txt", lines.toString().replace("\n10\n", "\nten\n"));
    git(ISOLATED, work, "commit", "-q", "-a", "-m", "three lines");
    return work;
  }

  private static ObjectKey head(Path work) throws Exception {
    return ObjectKeyFactory.parse(git(work, "rev-parse", "HEAD"));
  }

  private ContentSource source(Path work) throws Exception {
    return ContentSource.fromSource(CiStatusTest.model(work, dir).getLayout());
  }

  private static AzureRepo azureRepo() {
    return new AzureRepo(new AzureOrganization("azure"), "azure", "a");
  }

  private static OperationContext operation(Path work) {
    // A repository running git synchronously on the calling thread, like repository() in the merge
    // editor test.
    return new OperationContext(new Repository(new CommandContext(work, CONTEXT), new ForwardingCommandRunner(
      new ProcessCommand(Path.of("git"), Runnable::run, ProcessMode.DEFAULT, CommandAction.NO_OP)), new StoreOptions(ConfigScope2.DEFAULT)));
  }

  private static JSONArray threads(int number) throws Exception {
    // Lists the pull request's threads straight from the stub's REST endpoint with the bearer
    // token; the JSON's "value" array holds them.
    final HttpResponse<String> response = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(azureUrl + "azure/azure/_apis/git/repositories/a/pullRequests/" + number + "/threads?api-version=6.0"))
        .header("Authorization", "Bearer " + azureToken).build(), HttpResponse.BodyHandlers.ofString());
    return (JSONArray) ((JSONObject) JSONValue.parse(response.body())).get("value");
  }

  /**
   * @return id, parent id, content and deletion of each comment of the thread
   */
  private static List<List<Object>> comments(int number, long threadId) throws Exception {
    for (Object thread : threads(number)) {
      // json-simple parses whole numbers as Long, so the boxed threadId compares equal to the
      // parsed id.
      if (((JSONObject) thread).get("id").equals(threadId)) {
        return ((List<JSONObject>) ((JSONObject) thread).get("comments")).stream()
          .map(c -> List.of(c.get("id"), c.get("parentCommentId"), c.get("content"), Boolean.TRUE.equals(c.get("isDeleted")))).toList();
      }
    }
    // An unknown thread id gives an empty list rather than an error.
    return List.of();
  }
}
