/*
 * Starts the GitHub stub shared with GitHubPullRequestsTest with automatic pull-request fetching
 * switched off, opens the repository view's model on a clone that has pull requests, and checks
 * that they are listed while none of their refs are fetched.
 */
package norterex;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With {@code standard.pullRequests.autoFetch} off, the view's model lists the pull requests and fetches nothing (set
 * before PullRequestFetcher loads: each test class runs in a JVM of its own).
 */
class PullRequestAutoFetchOffTest {
  @TempDir
  static Path served;

  @BeforeAll
  static void startStub() throws Exception {
    System.setProperty("standard.pullRequests.autoFetch", "false");
    // The shared stub serves from a static directory, so it is pointed at this class's temporary
    // directory before it starts.
    GitHubPullRequestsTest.served = served;
    GitHubPullRequestsTest.startStub();
  }

  @AfterAll
  static void stopStub() {
    GitHubPullRequestsTest.stopStub();
  }

  @Test
  void nothingIsFetched(@TempDir Path dir) throws Exception {
    final ExecutorService executor = Executors.newCachedThreadPool();
    try {
      final AppContext app = GraphModelTest.createApp(dir, executor, null);
      GitHubPullRequestsTest.addAlicesAccount(app);
      final Path work = PullRequestStateTest.cloneWithPullRequests(dir, "off");
      final GraphModelTest.Window window = new GraphModelTest.Window(app, work, executor, new GitHubProviders(app, new PullRequestStore(), GraphModelTest.CONTEXT));

      // Waits until both pull requests are listed; the first then has no source ref and no refs
      // exist under refs/pull-requests, so nothing was fetched.
      final List<PullRequestItem> items = window.await(model -> model.getPullRequestState().getPullRequests().size() == 2).getPullRequestState().getPullRequests();
      assertNull(items.get(0).getSourceRef());
      assertEquals("", git(work, "for-each-ref", "refs/pull-requests"));
    }
    finally {
      // Stops the background work and disposes the default display so the next test starts with a
      // fresh one.
      executor.shutdownNow();
      Display.getDefault().dispose();
    }
  }
}
