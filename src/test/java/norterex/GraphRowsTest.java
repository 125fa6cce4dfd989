/*
 * Builds git repositories with fixed commit times, builds their commit graph from every
 * non-symbolic ref as the model does, and checks the row order, each commit's branch lane and its
 * colour. repository and commit (with timed's environment) create the history, build reads the
 * Git-Flow configuration and runs the graph builder, and subjects or subject map each row back to
 * its commit message. The branch-order property is set once before any test. The root-positioning
 * property is set and cleared inside a single test.
 */
package norterex;

import static norterex.GitTestSupport.ISOLATED;
import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.util.FS;
import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rows, lanes and colours of graphs built as the model builds them, on repositories made with git. The branch
 * order is set before BranchPriorityRanker loads (each test class runs in a JVM of its own).
 */
class GraphRowsTest {
  @BeforeAll
  static void setBranchOrder() {
    // The prefixes after master and develop match those gitFlowRepository configures; master
    // coming first is what gives master the commits it shares with develop.
    System.setProperty("log.graph.layout.branchOrder", "master,develop,feature,release,hotfix,support");
  }

  /**
   * Fresh for each test; it is both the user home the build reads configuration from and the
   * parent of the work repository.
   */
  @TempDir
  Path home;

  @Test
  void tipsAreRowedByRootPositioning() throws Exception {
    final Path work = repository(home);
    commit(work, 0, "A");
    commit(work, 1, "B");
    // HEAD~ is A, so side starts from the first commit.
    git(work, "checkout", "-q", "-b", "side", "HEAD~");
    commit(work, 2, "F");
    git(work, "checkout", "-q", "main");
    // Merge has B as first parent and F as second parent, at time 3.
    git(timed(3), work, "merge", "-q", "--no-ff", "-m", "Merge", "side");
    // HEAD~1~1 follows first parents from Merge to B and then to A, so other also starts at A. Its
    // tip X (time 4) is newer than Merge (3) but older than H (5).
    git(work, "checkout", "-q", "-b", "other", "HEAD~1~1");
    commit(work, 4, "X");
    git(work, "checkout", "-q", "main");
    commit(work, 5, "H");

    assertEquals(List.of("H", "X", "Merge", "F", "B", "A"), subjects(work, build(work, home)), "byTimeAndMerge: the newer tip before the merge");
    // With downmost, X sinks below B and sits just above its parent A.
    System.setProperty("log.graph.layout.sorting.rootPositioning", "downmost");
    try {
      assertEquals(List.of("H", "Merge", "F", "B", "X", "A"), subjects(work, build(work, home)), "downmost: the tip as low as its parent allows");
    }
    finally {
      // Cleared in finally so a failed assertion does not leave downmost set for later tests in
      // this JVM.
      System.clearProperty("log.graph.layout.sorting.rootPositioning");
    }
  }

  @Test
  void headIsTheTopRowBeforeNewerTips() throws Exception {
    final Path work = repository(home);
    commit(work, 0, "A");
    git(work, "checkout", "-q", "-b", "newer");
    // N (time 2) is newer than H (time 1), so H can come first only because main is checked out.
    commit(work, 2, "N");
    git(work, "checkout", "-q", "main");
    commit(work, 1, "H");

    assertEquals(List.of("H", "N", "A"), subjects(work, build(work, home)));
  }

  @Test
  void theFirstBranchOfTheOrderTakesTheSharedHistoryAndTwoLanesHaveTwoColours() throws Exception {
    final Path work = gitFlowRepository(home);
    final Repository2 graph = build(work, home);

    final Map<String, String> lanes = new HashMap<>();
    final Map<String, Color> colors = new HashMap<>();
    // The scheme takes the built graph as its repository state before any colour is assigned.
    final CommitColorScheme scheme = new CommitColorScheme(new GraphSettings(), new ThemeSettings(false));
    scheme.setRepositoryState(graph);
    for (GraphCommit commit : graph.getCommitGraph()) {
      final String subject = subject(work, commit);
      lanes.put(subject, commit.getBranchRef().getName());
      // The colour comes back through the callback and is stored under the same subject as the
      // lane.
      scheme.assignColor(new ColorRequest(commit, commit.getColorKey()), List.of(), false, color -> colors.put(subject, color));
    }
    // A and B are reachable from both master and develop and sit on master's lane; only C, which
    // develop alone reaches, is on develop.
    assertEquals(Map.of("A", "master", "B", "master", "C", "develop"), lanes);
    assertEquals(colors.get("A"), colors.get("B"));
    assertNotEquals(colors.get("B"), colors.get("C"));
  }

  /**
   * master at B, develop one commit ahead at C.
   */
  static Path gitFlowRepository(Path home) throws Exception {
    final Path work = repository(home);
    git(work, "config", "gitflow.branch.master", "master");
    git(work, "config", "gitflow.branch.develop", "develop");
    for (String prefix : List.of("feature", "release", "hotfix", "support")) {
      git(work, "config", "gitflow.prefix." + prefix, prefix + "/");
    }
    commit(work, 0, "A");
    commit(work, 1, "B");
    // The initial branch is main, renamed so the gitflow.branch.master setting names an existing
    // branch.
    git(work, "branch", "-m", "master");
    git(work, "checkout", "-q", "-b", "develop");
    commit(work, 2, "C");
    return work;
  }

  /**
   * Builds the graph of all refs as ModelUpdater.buildGraph does, with the repository's Git-Flow configuration.
   */
  static Repository2 build(Path work, Path home) throws Exception {
    // The user home is set to the test's directory, so user-level configuration is looked up
    // there.
    final StoreOptions options = new StoreOptions(ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile())));
    final GitFlowConfig gitFlow = GitFlowConfig.readFromRepository(new Repository(new CommandContext(work, null), null, options), options);
    try (Repository3 repo = Repository3.open2(work, null, options.getAccessMode())) {
      final GraphLayout layout = new GraphLayout(Repository4.openSimple(repo, options, true), gitFlow);
      final RefreshContext context = new RefreshContext(RepoContextSettings.of(new ProcessCommand(Path.of("git"), Runnable::run, ProcessMode.DEFAULT, CommandAction.NO_OP)));
      final GraphBuildInfo info = GraphBuildInfo.create(layout, null, repo, context, Registry2.getInstance()::forLayout, null, (commits, remotes, session, task, queries) -> { });
      final Set<RefEntry> refs = new HashSet<>();
      // Symbolic refs such as HEAD are skipped so each commit is reached through the refs it is
      // named by; the third argument is true exactly when the ref has a peeled id.
      for (RefInfo ref : (List<RefInfo>)repo.getRefs()) {
        if (!ref.isSymbolic()) {
          refs.add(new RefEntry(ref.getName(), false, ref.getPeeledId() != null, ref.getObjectId(), ref.getPeeledId(), null));
        }
      }
      // Traversal starts from every object the build info's repository lists, copied into a
      // mutable set.
      final Set<ObjectKey> starts = new HashSet<ObjectKey>(info.repository.getObjects());
      final GraphBuilderRun run = GraphBuilderRun.create(new Layout2(starts, Set.of(), refs), info.head, null, info.repository, info.options, repo,
                                                         info.layoutOptions, true, info.branchOptions, null, info.queryRunner, TraversalOptions.DEFAULT, null, null);
      return run.build(layout, null, new ObjectFilterImpl(null, 1000), null, null, null, null, null, null, new EmptyLogListener(), null, null, null,
                       ProgressMonitor.NONE);
    }
  }

  static Path repository(Path home) throws Exception {
    final Path work = home.resolve("work");
    Files.createDirectories(work);
    // Starting on main lets the tests check main out by name.
    git(ISOLATED, work, "init", "-q", "-b", "main");
    return work;
  }

  /**
   * Commits at a time of its own, a hundred seconds after the previous one per step.
   */
  static void commit(Path work, int time, String subject) throws Exception {
    // --allow-empty lets each commit be made without a file change; the subject is how rows are
    // told apart later.
    git(timed(time), work, "commit", "-q", "--allow-empty", "-m", subject);
  }

  private static Map<String, String> timed(int time) {
    final Map<String, String> env = new HashMap<>(ISOLATED);
    // Time 3 gives @1700000300 +0000, git's epoch-seconds date form; the committer date copies it
    // so both dates agree.
    env.put("GIT_AUTHOR_DATE", "@" + (1700000000 + time * 100) + " +0000");
    env.put("GIT_COMMITTER_DATE", env.get("GIT_AUTHOR_DATE"));
    return env;
  }

  private static List<String> subjects(Path work, Repository2 graph) throws Exception {
    final List<String> subjects = new ArrayList<>();
    for (GraphCommit commit : graph.getCommitGraph()) {
      subjects.add(subject(work, commit));
    }
    return subjects;
  }

  private static String subject(Path work, GraphCommit commit) throws Exception {
    // Rows are identified by subject, so the subjects in each test repository must be unique.
    return git(work, "log", "-1", "--format=%s", commit.getId().getName());
  }
}
