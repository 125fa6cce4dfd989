/*
 * Checks how the repository view's model picks up the pull requests of a GitHub repository served
 * by the stub that GitHubPullRequestsTest starts. It covers which pull requests are listed for the
 * user, under which local branch, with which role and review state, and which merge commits are
 * fetched into refs/pull-requests. Each test gets a fresh executor, an app context holding the
 * user's account, a provider connector, and a clone named after the test method. Tests load the
 * model through a GraphModelTest window, then run a refresh the way the file-status refresher does
 * and inspect the returned pair. After each test the executor is stopped before the default
 * display is disposed.
 */
package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pull requests of a GitHub repository in the repository view's model, on a clone of a stand-in repository
 * (stubs/GitHubStub.java as github.com, alice's account) with #1 (alice's, feature into main), #2 (bob's other into
 * main, assigned to alice) and #3 (bob's third into main, not involving alice).
 */
class PullRequestStateTest {
  /**
   * Shared by all tests and handed to the stub, which serves the bare repositories put under it.
   * Each test's repository is named after its method, so the repositories stay apart.
   */
  @TempDir
  static Path served;

  /**
   * Per-test directory holding the app's data, the seed repository and the work clone.
   */
  @TempDir
  Path dir;
  /**
   * Runs the model's background work; it is created anew for each test and shut down in
   * disposeDisplay.
   */
  private ExecutorService executor;
  private AppContext app;
  /**
   * Each test gets its own PullRequestStore, so no pull-request data carries over from an earlier
   * test.
   */
  private GitHubProviders connector;
  /**
   * The running test method's name, used as the repository name on the server and so in its clone
   * URL and REST paths.
   */
  private String name;
  /**
   * The user's clone, in which the tests run git and which the model loads.
   */
  private Path work;

  @BeforeAll
  static void startStub() throws Exception {
    // The directory is set before the stub starts, so the stub and cloneWithPullRequests (which
    // writes bare repositories under GitHubPullRequestsTest.served) use this class's directory.
    GitHubPullRequestsTest.served = served;
    GitHubPullRequestsTest.startStub();
  }

  @AfterAll
  static void stopStub() {
    GitHubPullRequestsTest.stopStub();
  }

  @BeforeEach
  void cloneWithPullRequests(TestInfo test) throws Exception {
    executor = Executors.newCachedThreadPool();
    app = GraphModelTest.createApp(dir, executor, null);
    // The account goes into the same app that the model and the connector below are built on.
    GitHubPullRequestsTest.addAlicesAccount(app);
    connector = new GitHubProviders(app, new PullRequestStore(), GraphModelTest.CONTEXT);
    // orElseThrow cannot fail here because the hook runs only around test methods.
    name = test.getTestMethod().orElseThrow().getName();
    work = cloneWithPullRequests(dir, name);
  }

  /**
   * Ends the background work before the display: a later call for the display would make another in its thread.
   */
  @AfterEach
  void disposeDisplay() throws InterruptedException {
    executor.shutdownNow();
    executor.awaitTermination(10, TimeUnit.SECONDS);
    Display.getDefault().dispose();
  }

  @Test
  void theViewsModelListsTheUsersPullRequestsUnderTheirBranchesWithTheirMergeCommitsFetchedOnce() throws Exception {
    final GraphState model = load();
    final List<PullRequestItem> items = model.getPullRequestState().getPullRequests();
    // Only the two pull requests involving the user are listed; #3 has another author and another
    // assignee. #1 is the user's own, so it is outgoing. #2 is someone else's but assigned to the
    // user, so it is incoming.
    assertEquals(List.of("#1 feature: feature (outgoing)", "#2 other: other (incoming, assigned)"), items.stream().map(Object::toString).toList());
    // #1 is listed under the local branch feature. The clone has no local branch other, so #2 is
    // listed under its target, main.
    assertEquals(List.of(Ref2.of("feature"), Ref2.of("main")), items.stream().map(item -> item.getEntry().getRef()).toList());
    // For both listed pull requests, the local refs/pull-requests/N must be the server's
    // refs/pull/N/merge commit. #3's ref is never fetched, so for-each-ref prints nothing.
    for (int number = 1; number <= 2; number++) {
      assertEquals(git(served, "--git-dir", "alice/" + name + ".git", "rev-parse", "refs/pull/" + number + "/merge"),
                   git(work, "rev-parse", "refs/pull-requests/" + number));
    }
    assertEquals("", git(work, "for-each-ref", "refs/pull-requests/3"));

    // Deleting FETCH_HEAD shows whether a refresh runs a fetch again. The pair's second element is
    // FALSE and no new FETCH_HEAD appears, so merge commits already present are not fetched a
    // second time.
    Files.delete(work.resolve(".git/FETCH_HEAD"));
    assertEquals(Boolean.FALSE, refresh(model).second);
    assertFalse(Files.exists(work.resolve(".git/FETCH_HEAD")));
  }

  @Test
  void theRepositoryWindowShowsTheUsersPullRequestsInMyHistoryOneWithoutALocalBranchWithTheUnrelatedOnes() throws Exception {
    // With the local branch deleted, #1 no longer sits under a branch of the user's history, yet
    // the window must still list it.
    git(work, "branch", "-q", "-D", "feature");
    final Shell shell = new Shell(Display.getDefault());
    shell.setLayout(new GridLayout());
    // Opens the whole window on the shell, so the rows checked below come from its real tables.
    RepositoryWindow.open(app, shell, work, connector, OperationsFactory.create(app, GraphModelTest.CONTEXT), GraphModelTest.CONTEXT, new OutputModel(),
                          new Menu(shell, SWT.DROP_DOWN));
    final List<String> rows = new ArrayList<>();
    // Pumps SWT events for at most 30 seconds, sleeping 10 ms whenever none is pending, until #1's
    // row shows up. The rows are gathered afresh on each pass from the tables that have no
    // columns. On timeout the loop ends and the assertion below fails.
    for (long end = System.currentTimeMillis() + 30_000; !rows.contains("#1 feature: feature (outgoing)") && System.currentTimeMillis() < end; ) {
      if (!Display.getDefault().readAndDispatch()) {
        Thread.sleep(10);
      }
      rows.clear();
      EditCommitTest.controls(shell, Table.class).stream().filter(table -> table.getColumnCount() == 0)
        .forEach(table -> List.of(table.getItems()).forEach(item -> rows.add(item.getText())));
    }
    // The upstream row of main comes first, then #2 under main, then #1 among the unrelated rows.
    assertEquals(List.of("main \u2192 origin/main", "#2 other: other (incoming, assigned)", "#1 feature: feature (outgoing)"), rows.subList(0, 3));
    shell.dispose();
  }

  @Test
  void aForksPullRequestIsIncomingOneIntoTheUpstreamOutgoingAndAPendingReviewBeatsRequestedChangesWhichBeatAnAssignment() throws Exception {
    final GraphState model = load();
    // The session's connection source is the repository the clone belongs to, so the nodes below
    // can use it as base or head.
    final ProviderSession session = connector.tryConnect(model.getLayout());
    final RepositoryModel self = (RepositoryModel) session.getConnection().getSource();
    // branch() gives every branch the same fixed commit id; the repositories and branch names are
    // what vary here.
    final PullRequestBranch fork = branch(new RepositoryModel("carol", name, RemoteUrl.parse(GitHubPullRequestsTest.url + "carol/" + name)), "fix");
    final PullRequestBranch upstream = branch(new RepositoryModel("upstream", name, RemoteUrl.parse(GitHubPullRequestsTest.url + "upstream/" + name)), "main");
    // A node takes its base branch before its head branch, and its label shows the head's name.
    // #11 goes from a fork into the user's main and is assigned to the user, so it is incoming.
    // #12 is the user's feature going into an upstream repository, so it is outgoing. The model's
    // current state and the connection key are passed along.
    final PullRequestState state = PullRequestState.withProvider(new UserRef("alice"), List.of(
      new PullRequestNode("PR_fork", 11, "from a fork", true, new Date(), new UserRef("carol"), Set.of(new UserRef("alice")), Set.of(), Set.of(),
                          branch(self, "main"), fork, List.of()),
      new PullRequestNode("PR_upstream", 12, "into the upstream", true, new Date(), new UserRef("alice"), Set.of(), Set.of(), Set.of(), upstream,
                          branch(self, "feature"), List.of())), HostingService.github, model.getPullRequestState(), session.getConnection().getKey());
    assertEquals(List.of("#11 fix: from a fork (incoming, assigned)", "#12 feature: into the upstream (outgoing)"),
                 state.getPullRequests().stream().map(Object::toString).toList());

    // A review requesting changes, posted from the author's account, changes #2 from assigned to
    // changes requested on the next refresh.
    GitHubPullRequestsTest.rest("POST", "repos/alice/" + name + "/pulls/2/reviews", "bob", "{\"event\":\"REQUEST_CHANGES\"}");
    assertEquals("#2 other: other (incoming, changes requested)", secondItem(refresh(model)));
    // An empty review from the user's account leaves a pending review, which outranks the
    // requested changes.
    GitHubPullRequestsTest.rest("POST", "repos/alice/" + name + "/pulls/2/reviews", "alice", "{}");
    assertEquals("#2 other: other (incoming, pending)", secondItem(refresh(model)));
  }

  @Test
  void aLocalMergeCommitWhoseParentsNoLongerMatchIsFetchedAgain() throws Exception {
    final GraphState model = load();
    // Pointing the local ref at main makes its parents differ from the pull request's branches.
    // The refresh must then fetch again: the pair's second element is TRUE and the ref is back at
    // the server's merge commit.
    final String merge = git(work, "rev-parse", "refs/pull-requests/2");
    git(work, "update-ref", "refs/pull-requests/2", "main");

    assertEquals(Boolean.TRUE, refresh(model).second);
    assertEquals(merge, git(work, "rev-parse", "refs/pull-requests/2"));
  }

  @Test
  void aRefreshThatStartedBeforeThePullRequestsCameAndLandsAfterThemLeavesThemListed() throws Exception {
    // Both merge commits are already in the clone before the window loads.
    git(work, "fetch", "-q", "origin", "+refs/pull/1/merge:refs/pull-requests/1", "+refs/pull/2/merge:refs/pull-requests/2");
    final GraphModelTest.Window window = new GraphModelTest.Window(app, work, executor, connector);
    final GraphState loaded = window.await(model -> model.getRepository() != null);
    // This refresh starts once the repository is loaded but is applied only after the pull
    // requests are listed, so it lands on top of a newer model.
    final GuiUpdate overtaking = window.graph.refreshAndResumeMonitoring(loaded.getRoot(), Set.of(), false, null, null, GraphModelTest.CONTEXT);
    window.await(model -> model.getPullRequestState().getPullRequests().size() == 2);

    // Applying the late update must leave both pull requests listed. The recorded models are
    // cleared so that the await below is decided by what follows the late update.
    overtaking.apply(GraphModelTest.CONTEXT);
    window.models.clear();
    window.await(model -> model.getPullRequestState().getPullRequests().size() == 2);
  }

  /**
   * @return the repository view's model once its pull requests are listed, fetched when auto-fetch is on
   */
  private GraphState load() throws Exception {
    // Waits until two pull requests are listed and, when PullRequestFetcher.AUTO_FETCH is on,
    // until each item also has a source ref.
    return new GraphModelTest.Window(app, work, executor, connector).await(model -> model.getPullRequestState().getPullRequests().size() == 2
      && (!PullRequestFetcher.AUTO_FETCH || model.getPullRequestState().getPullRequests().stream().allMatch(item -> ((PullRequestItem) item).getSourceRef() != null)));
  }

  /**
   * Runs the pull-request refresher as GraphModel does after a refresh with files.
   */
  private Pair refresh(GraphState model) throws Exception {
    // A new refresher on the same connector, with the model's base state, default options and a
    // cancel check that always answers false. The pair holds the refreshed model first; the tests
    // read the second element as whether merge commits were fetched.
    final FileStatusRefresher refresher = new FileStatusRefresher(connector);
    return refresher.refresh(model, refresher.getBaseState(model), new RefreshOptions(), () -> false);
  }

  private static String secondItem(Pair refreshed) {
    // With the order shown in the first test, index 1 is #2.
    return ((GraphState) refreshed.first).getPullRequestState().getPullRequests().get(1).toString();
  }

  private static PullRequestBranch branch(RepositoryModel repository, String name) {
    // The same fixed commit id is used for every branch built here.
    return new PullRequestBranch(repository, Ref2.of(name), new CommitHead(ObjectKeyFactory.parse("0123456789012345678901234567890123456789")));
  }

  /**
   * The stand-in's alice/NAME with the three pull requests, and its clone with a local branch feature; git gets alice's
   * token from a credential helper.
   */
  static Path cloneWithPullRequests(Path dir, String name) throws Exception {
    // Builds the history in a seed repository: main has one commit, and feature, other and third
    // each branch from main with one file of their own. A bare copy then goes where the stub
    // serves it.
    final Path seed = GitTestSupport.init(dir.resolve("seed"));
    GitTestSupport.write(seed, "a.txt", "a\n");
    git(ISOLATED, seed, "add", "a.txt");
    git(ISOLATED, seed, "commit", "-q", "-m", "A");
    for (String branch : List.of("feature", "other", "third")) {
      git(ISOLATED, seed, "checkout", "-q", "-b", branch, "main");
      GitTestSupport.write(seed, branch + ".txt", branch + "\n");
      git(ISOLATED, seed, "add", branch + ".txt");
      git(ISOLATED, seed, "commit", "-q", "-m", branch);
    }
    git(seed, "checkout", "-q", "main");
    git(seed, "clone", "-q", "--bare", seed.toString(), GitHubPullRequestsTest.served.resolve("alice").resolve(name + ".git").toString());
    // The order sets the numbers. #1 is feature from the user's account. #2 is other from another
    // account, assigned to the user. #3 is third, assigned to a third account, so it does not
    // involve the user.
    GitHubPullRequestsTest.openPull(name, "alice", "feature");
    GitHubPullRequestsTest.openPull(name, "bob", "other");
    GitHubPullRequestsTest.rest("POST", "repos/alice/" + name + "/issues/2/assignees", "bob", "{\"assignees\":[\"alice\"]}");
    GitHubPullRequestsTest.openPull(name, "bob", "third");
    GitHubPullRequestsTest.rest("POST", "repos/alice/" + name + "/issues/3/assignees", "bob", "{\"assignees\":[\"carol\"]}");
    return cloneAsAlice(dir, name);
  }

  /**
   * @return the stand-in's alice/NAME cloned to DIR/work, with a local branch feature; git takes alice's token from a
   * credential helper
   */
  static Path cloneAsAlice(Path dir, String name) throws Exception {
    final Path work = dir.resolve("work");
    // A shell-function credential helper that answers with the user's token. It is passed with -c
    // for the clone and then stored in the clone's config, so later git commands in the work tree
    // authenticate too.
    final String helper = "!f() { echo username=alice; echo password=" + GitHubPullRequestsTest.tokens.get("alice") + "; }; f";
    git(dir, "-c", "credential.helper=" + helper, "clone", "-q", GitHubPullRequestsTest.url + "alice/" + name + ".git", work.toString());
    git(work, "config", "credential.helper", helper);
    // The clone creates only main locally, so feature is made from origin/feature for #1 to sit
    // under.
    git(work, "branch", "-q", "feature", "origin/feature");
    return work;
  }
}
