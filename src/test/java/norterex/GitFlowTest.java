/*
 * Drives the built-in Git-Flow operations, GitFlowDelegate and OperationContext's checkout against
 * freshly initialised repositories, using a real git executable wrapped in ProcessCommand. Results
 * are checked with the git command line. The first test takes one repository through a whole
 * cycle: init, two features, a release, a hotfix and a support branch. Each step depends on the
 * branches, tags and config that the previous step left behind. createGit builds a new executor
 * and git wrapper for each test, and disposeGit releases them.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.*;

class GitFlowTest {
  @TempDir
  Path home;
  ExecutorService executor;
  ProcessCommand git;
  /**
   * Collects the messages of all three reporter channels in the order they arrive.
   */
  final List<String> reported = new ArrayList<>();
  final Reporter reporter = new Reporter() {
    public void report(String message) {
      reported.add(message);
    }

    public void info(String message) {
      reported.add(message);
    }

    public void warn(String message) {
      reported.add(message);
    }
  };

  @BeforeEach
  void createGit() throws RepoException {
    executor = Executors.newCachedThreadPool();
    git = GitExecutableVerifier.createGit(Path.of("git"), executor, null);
  }

  @AfterEach
  void disposeGit() {
    // The git wrapper is disposed before the executor it was given is shut down.
    git.dispose();
    executor.shutdown();
  }

  @Test
  void featureReleaseHotfixAndSupportBranchesAreStartedAndFinished() throws Exception {
    Path work = newRepository();
    Repository repository = open(work);
    // readFromRepository gives null when no gitflow keys exist, so the defaults are written into
    // the repository first.
    GitFlowConfig.writeToRepository(GitFlowConfig.defaultConfig, repository, repository.getOptions());
    GitFlowConfig config = GitFlowConfig.readFromRepository(repository, repository.getOptions());
    GitFlowOperations flow = new BuiltinGitFlowOperations(config, new OperationContext(repository), true);
    // Initialising the flow creates develop and checks it out, which the next assertion checks.
    flow.execute(true, reporter);
    assertEquals("develop", git(work, "branch", "--show-current"));

    // "login" gets the default feature prefix, and the branch it started from is stored as its
    // base under gitflow.branch.feature/login.base.
    Ref2 feature = flow.startBranchDefault("login", null, FinishStrategy.FAST_FORWARD, CommitOptions.NONE, reporter);
    assertEquals("feature/login", git(work, "branch", "--show-current"));
    assertEquals("develop", git(work, "config", "gitflow.branch.feature/login.base"));
    commit(work, "login.txt");
    // MERGE_COMMIT gives a merge commit on develop with the default message. Finishing also
    // deletes the branch and its base key, as the next three checks show.
    flow.finishAndSync(feature, null, FinishOptions.MERGE_COMMIT, false, false, FinishStrategy.FAST_FORWARD, CommitOptions.NONE, reporter);
    assertEquals("Merge branch 'feature/login' into develop", git(work, "log", "-1", "--format=%s", "develop"));
    assertEquals("develop\nmaster", git(work, "branch", "--format=%(refname:short)"));
    assertFalse(git(work, "config", "--list", "--local").contains("feature/login"), "the base is removed");

    Ref2 local = flow.startBranchDefault("menu", null, FinishStrategy.NONE, CommitOptions.NONE, reporter);
    commit(work, "menu.txt");
    // The editor appends a comment line to the message. STRIP removes comment lines, so the full
    // message (%B) checked below is only the default merge message.
    flow.finishAndCleanup(local, false, false, FinishStrategy.NONE, CleanupMode.STRIP, (message, ui) -> message + "\n\n# edited",
                          CommitOptions.NONE, reporter, null);
    assertEquals("Merge branch 'feature/menu' into develop", git(work, "log", "-1", "--format=%B", "develop"));

    Ref2 release = flow.startTracked("1.0", null, false, FinishStrategy.FAST_FORWARD, CommitOptions.NONE, reporter);
    // While release/1.0 exists, the next release name raises the last number: 1.0 becomes 1.1.
    assertEquals("1.1", GitFlowOperations.nextReleaseName(ObjectIndex.of(repository.getRepository(), true), config));
    commit(work, "version.txt");
    // Finishing the release tags master as 1.0 with the given message and merges the release into
    // develop.
    flow.finishAndPublish(release, false, false, null, false, false, true, "Version 1.0", FinishStrategy.FAST_FORWARD,
                          MergeOptions.CONFLICT, CommitOptions.NONE, reporter);
    assertEquals("Version 1.0", git(work, "tag", "-l", "--format=%(contents:subject)", "1.0"));
    assertEquals(git(work, "rev-parse", "master"), git(work, "rev-parse", "1.0^{commit}"));
    // The merge base of master and develop equals master only when master is an ancestor of
    // develop.
    assertEquals(git(work, "rev-parse", "master"), git(work, "merge-base", "master", "develop"), "develop has the release");

    Ref2 hotfix = flow.startNamed("1.0.1", null, false, FinishStrategy.FAST_FORWARD, CommitOptions.NONE, reporter);
    assertEquals(git(work, "rev-parse", "master"), git(work, "rev-parse", "HEAD"), "a hotfix starts at master");
    // The hotfix 1.0.1 exists, so the next hotfix name raises its last number to 1.0.2.
    assertEquals("1.0.2", GitFlowOperations.nextHotfixName(ObjectIndex.of(repository.getRepository(), true), config));
    commit(work, "fix.txt");
    flow.finishAndRefresh(hotfix, false, true, null, false, false, null, FinishStrategy.FAST_FORWARD, MergeOptions.CONFLICT,
                          CommitOptions.NONE, reporter);
    assertEquals(git(work, "rev-parse", "master"), git(work, "rev-parse", "1.0.1^{commit}"));
    // fix.txt is in the work tree after finishing, which shows that the fix reached the branch
    // left checked out.
    assertTrue(Files.exists(work.resolve("fix.txt")), "develop has the fix");
    assertEquals("develop\nmaster", git(work, "branch", "--format=%(refname:short)"));

    // The support branch starts at the commit the tag 1.0 points to, not at the tag object.
    Ref2 support = flow.startFromTag("1.x", Ref2.of("refs/tags/1.0"), false, CommitOptions.NONE, reporter);
    assertEquals(git(work, "rev-parse", "1.0^{commit}"), git(work, "rev-parse", support.getName()));
    // Starting the same support name again fails, and the message names the full prefixed branch.
    RepoException exists = assertThrows(RepoException.class, () -> flow.startFromTag("1.x", null, false, CommitOptions.NONE, reporter));
    assertEquals("The branch 'support/1.x' already exists.", exists.getMessage());
  }

  @Test
  void operationsRunThroughTheGitFlowDelegate() throws Exception {
    Path work = newRepository();
    Repository repository = open(work);
    GitFlowConfig config = GitFlowConfig.defaultConfig;
    CommandContext context = new CommandContext(work, new ProcessContext() {});
    GitFlowDelegate delegate = new GitFlowDelegate(repository);
    // This test never runs the Git-Flow init, so develop is created directly from master before a
    // feature is started from it.
    delegate.createBranch(Ref2.of("develop"), Ref2.of("master"), false, context);
    // runOperation hands its OperationContext to the lambda, which builds the operations on it.
    delegate.runOperation((operation, monitor) -> new BuiltinGitFlowOperations(config, operation, true)
      .startBranchDefault("login", null, FinishStrategy.NONE, CommitOptions.NONE, reporter), "Start feature", true, context,
      ProgressMonitor.NONE, new CommandOptions() {}, new CommandCallbacks() {});
    assertEquals("feature/login", git(work, "branch", "--show-current"));
    Files.writeString(work.resolve("file.txt"), "changed\n");
    assertTrue(delegate.isDirty());
    // The lambda would fail the test if it ran. The RepoException shows the dirty work tree is
    // refused before the operation runs, and the message starts with the operation's title.
    RepoException dirty = assertThrows(RepoException.class, () -> delegate.runOperation((operation, monitor) -> fail(), "Finish feature",
      true, context, ProgressMonitor.NONE, new CommandOptions() {}, new CommandCallbacks() {}));
    assertEquals("Finish feature: the working tree has local changes.", dirty.getMessage());
  }

  @Test
  void lineEndingsAreFixedAfterACheckoutChangesTheAttributes() throws Exception {
    Path work = newRepository();
    // The crlf branch differs from master only by a .gitattributes that asks for CRLF in .txt
    // files; file.txt's content is the same on both branches.
    git(work, "checkout", "-q", "-b", "crlf");
    Files.writeString(work.resolve(".gitattributes"), "*.txt text eol=crlf\n");
    git(work, "add", ".gitattributes");
    git(work, "commit", "-q", "-m", "attributes");
    git(work, "checkout", "-q", "master");
    // A plain git checkout left file.txt with LF endings even though the attributes changed.
    assertEquals("a\nb\n", Files.readString(work.resolve("file.txt")));

    // Going through OperationContext writes file.txt again under the new attributes, so the file
    // gets CRLF endings.
    new OperationContext(open(work)).checkoutRevision(Ref2.of("crlf"), null, false, false, CommitOptions.NONE, reporter, ProgressMonitor.NONE);
    assertEquals("crlf", git(work, "branch", "--show-current"));
    assertEquals("a\r\nb\r\n", Files.readString(work.resolve("file.txt")), "checked out again with the new line endings");
    // An empty status shows that the rewritten file still matches the index.
    assertEquals("", git(work, "status", "--porcelain"));
  }

  private Repository open(Path work) {
    // Git commands are routed to the shared ProcessCommand created for the test.
    return new Repository(new CommandContext(work, new ProcessContext() {}), new ForwardingCommandRunner(git), new StoreOptions(ConfigScope2.DEFAULT));
  }

  private Path newRepository() throws Exception {
    Path work = home.resolve("work");
    git(home, "init", "-q", "-b", "master", work.toString());
    git(work, "config", "user.name", "Tester");
    git(work, "config", "user.email", "tester@localhost");
    // With autocrlf off, files are stored and checked out exactly as written unless .gitattributes
    // says otherwise.
    git(work, "config", "core.autocrlf", "false");
    commit(work, "file.txt");
    return work;
  }

  private void commit(Path work, String file) throws Exception {
    // Every file gets the same two LF-terminated lines, which the line-ending test compares
    // against.
    Files.writeString(work.resolve(file), "a\nb\n");
    git(work, "add", file);
    git(work, "commit", "-q", "-m", file);
  }
}
