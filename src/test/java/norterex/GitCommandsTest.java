/*
 * Exercises the application's wrappers around the git command line against the real git found on
 * the PATH, checking each result with plain git calls. One ProcessCommand and one cached thread
 * pool are created before all tests, shared by every test, and released after all of them. Each
 * test builds its own repositories under a fresh temporary home through newRepository and the
 * statically imported git helper. It then drives one wrapper: tagging, fetching, ref and index
 * updates, subtrees, flow, or the output window. Progress-line parsing is checked without starting
 * any process.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.*;

class GitCommandsTest {
  /**
   * Pool for the process threads of every ProcessCommand built here. It is shut down only after
   * git has been disposed, so git is released while the pool it was created with is still running.
   */
  private static ExecutorService executor;
  /**
   * Shares its name with the statically imported git(...) helper. Calls such as git(repo, ...)
   * resolve to the method, and git.x resolves to this field.
   */
  private static ProcessCommand git;

  /**
   * Fresh for each test. It is the parent of every repository, temporary directory and settings
   * file a test creates, so tests cannot see each other's files.
   */
  @TempDir
  Path home;

  @BeforeAll
  static void createGit() throws RepoException {
    executor = Executors.newCachedThreadPool();
    // The bare name "git" is resolved through the PATH; the first test checks that the stored
    // executable path came back absolute.
    git = GitExecutableVerifier.createGit(Path.of("git"), executor, null);
  }

  @AfterAll
  static void disposeGit() {
    git.dispose();
    executor.shutdown();
  }

  @Test
  void gitRunsWithVersionLanguageAndStopConditions() throws Exception {
    assertTrue(git.getExecutablePath().isAbsolute(), "found on the PATH");
    assertEquals(git.getVersion(), git.getResult());
    // The detected version must meet the minimum the verifier itself requires.
    assertTrue(ProcessCommand.isAtLeast(git.getVersion(), GitExecutableVerifier.minimumVersion));
    // Version parts compare as numbers, not as text: 9 is below 16, so 2.9.1 is older than 2.16,
    // although "2.9" sorts after "2.16" as a string.
    assertFalse(ProcessCommand.isAtLeast("2.9.1", "2.16"));
    // A platform suffix after the numbered parts does not lower the version, so 2.39.0.windows.1
    // still counts as at least 2.39.
    assertTrue(ProcessCommand.isAtLeast("2.39.0.windows.1", "2.39"));
    assertFalse(git.isCygwin());
    // The file "no-git" was never created in the fresh home, so verification fails with this fixed
    // message.
    RepoException invalid = assertThrows(RepoException.class, () -> GitExecutableVerifier.createGit(home.resolve("no-git"), executor, null));
    assertEquals("Git executable is not valid.", invalid.getMessage());

    // A git alias that starts with "!" runs a shell command, so echo $LANG prints the locale git
    // was started with. Without the system property, that locale is C.
    assertEquals("C", runForOutput(git, ProcessContext2.of("-c", "alias.lang=!echo $LANG", "lang")));
    // The property is read while the command is constructed and cleared right after. The later run
    // still sees de_DE.UTF-8, which shows the value is captured at construction, and no other test
    // inherits the property.
    System.setProperty("executable.language", "de_DE.UTF-8");
    ProcessCommand german = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
    System.clearProperty("executable.language");
    assertEquals("de_DE.UTF-8", runForOutput(german, ProcessContext2.of("-c", "alias.lang=!echo $LANG", "lang")));

    long start = System.nanoTime();
    // Reports cancellation once 300 ms have passed since start.
    ProgressMonitor2 cancelSoon = () -> System.nanoTime() - start > 300_000_000L;
    PathGitCommand sleeper = new PathGitCommand(home, new ForwardingCommandRunner(git));
    ProcessStreams2 streams = new ProcessStreams2(new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
    // The alias sleeps for 20 seconds, far longer than the 300 ms cancel point, so run must end
    // with CancelException.
    assertThrows(CancelException.class, () -> sleeper.run(ProcessContext2.of("-c", "alias.slow=!sleep 20", "slow"), streams, LineListener.NONE, cancelSoon));
    // Finishing well under 10 seconds shows the sleeping process was stopped rather than waited
    // for.
    assertTrue(System.nanoTime() - start < 10_000_000_000L, "the process was stopped");
  }

  @Test
  void tagsAreCreatedWithMessageFileAndDeletedAndFailuresCarryGitsMessage() throws Exception {
    Path repo = newRepository("repo");
    ProcessRunner runner = new ForwardingCommandRunner(git);
    // Tag signing is switched on in the repository config, so the tag call below runs with that
    // setting in effect.
    git(repo, "config", "tag.gpgSign", "true");
    new TagCommand(repo, runner, new FileSystem(home.resolve("tmp"))).tag("v1", null, false, false, "Release one", ProgressListener.NONE);
    // Type "tag" means an annotated tag object was written, not a lightweight ref to the commit.
    assertEquals("tag", git(repo, "cat-file", "-t", "v1"));
    assertTrue(git(repo, "cat-file", "-p", "v1").endsWith("Release one"));

    // A second tag of the same name is refused. The exception message is git's own error line, not
    // a text of the application.
    RepoException failure = assertThrows(RepoException.class, () -> new TagCommand(repo, runner, new FileSystem(home.resolve("tmp"))).tag("v1", null, false, null, null, ProgressListener.NONE));
    assertEquals("fatal: tag 'v1' already exists", failure.getMessage());

    new TagCommand2(repo, runner).deleteTag("v1", OutputHandler.DEFAULT);
    assertEquals("", git(repo, "tag"));
    // Deleting the same tag again fails, and again git's message is passed through as it is.
    failure = assertThrows(RepoException.class, () -> new TagCommand2(repo, runner).deleteTag("v1", OutputHandler.DEFAULT));
    assertEquals("error: tag 'v1' not found.", failure.getMessage());
  }

  @Test
  void fetchGetsBranchesAndTagsFromTheRemoteAndPrunes() throws Exception {
    Path remote = home.resolve("remote.git");
    // The remote is a bare repository, so branches can be pushed into it and later deleted there.
    git(home, "init", "-q", "--bare", "-b", "main", remote.toString());
    Path work = newRepository("work");
    git(work, "tag", "v1");
    // Publishes main, a second branch topic at the same commit, and tag v1.
    git(work, "push", "-q", remote.toString(), "main", "main:refs/heads/topic", "v1");
    Path clone = home.resolve("clone");
    git(home, "init", "-q", "-b", "main", clone.toString());
    git(clone, "remote", "add", "origin", remote.toString());
    // Stops the remote's own configuration from fetching tags, so v1 can reach the clone only
    // through the fetcher's tag handling.
    git(clone, "config", "remote.origin.tagopt", "--no-tags");
    Repository repository = new Repository(new CommandContext(clone, new ProcessContext() {}), new ForwardingCommandRunner(git), new StoreOptions(ConfigScope2.DEFAULT));

    List<Long> progress = new ArrayList<>();
    ProgressMonitor monitor = new ProgressMonitor() {
      @Override
      public void setProgress(long done, long total) {
        // Records whole percentages, e.g. done 9 of total 10 gives 90. The total must not be zero.
        progress.add(done * 100 / total);
      }

      @Override
      public void setText(String text) {
      }
    };
    repository.getFetcher().fetch(new RefName("origin"), null, true, true, false, 0, ProgressListener.NONE, monitor);
    assertEquals("origin/main\norigin/topic", git(clone, "branch", "-r", "--format=%(refname:short)"));
    assertEquals("v1", git(clone, "tag"));
    // The expected 90 shows the ref fetch is reported up to nine tenths, and the tag step covers
    // the rest.
    assertTrue(progress.contains(90L), "the fetch takes 9 tenths, the tags the last one: " + progress);

    // Deletes topic on the remote, so the next fetch must remove origin/topic from the clone.
    git(remote, "branch", "-D", "topic");
    repository.getFetcher().fetch(new RefName("origin"), null, true, false, false, 0, ProgressListener.NONE, ProgressMonitor.NONE);
    assertEquals("origin/main", git(clone, "branch", "-r", "--format=%(refname:short)"));
    // Fetching a single ref by refspec is only required not to throw.
    repository.getFetcher().fetchRefspec(new RefName("origin"), Ref2.of("main"), ProgressListener.NONE, ProgressMonitor.NONE);

    // An unknown remote name fails with git's message for it.
    RepoException failure = assertThrows(RepoException.class, () -> repository.getFetcher().fetch(new RefName("nowhere"), null, false, false, false, 0, ProgressListener.NONE, ProgressMonitor.NONE));
    assertEquals("fatal: 'nowhere' does not appear to be a git repository", failure.getMessage());
  }

  @Test
  void refsAndIndexAreUpdated() throws Exception {
    Path repo = newRepository("repo");
    // Supplies the .git directory that both commands work on.
    RepoContext context = () -> GitDirectory.of(repo.resolve(".git"));
    ProcessRunner runner = new ForwardingCommandRunner(git);
    ObjectKey head = ObjectKeyFactory.parse(git(repo, "rev-parse", "HEAD"));

    UpdateRefCommand refs = new UpdateRefCommand(context, runner);
    refs.updateRef(Ref2.of("topic"), head, "create topic", OutputHandler.DEFAULT);
    assertEquals(head.getName(), git(repo, "rev-parse", "topic"));
    // HEAD is moved to topic before main is deleted, so HEAD keeps pointing at an existing branch.
    refs.updateSymbolicRef(Ref2.HEAD, Ref2.of("topic"), null, OutputHandler.DEFAULT);
    assertEquals("refs/heads/topic", git(repo, "symbolic-ref", "HEAD"));
    refs.deleteRef(Ref2.of("main"), OutputHandler.DEFAULT);
    // Only topic remains once main has been deleted.
    assertEquals("topic", git(repo, "branch", "--format=%(refname:short)"));

    UpdateIndexCommand index = new UpdateIndexCommand(context, runner);
    ObjectKey blob = ObjectKeyFactory.parse(git(repo, "hash-object", "-w", "file.txt"));
    // Adds an index entry straight from a blob id. No dir/copy.txt file exists in the work tree.
    index.runCacheInfo(FilePathSpec.parse("dir/copy.txt"), FileMode2.EXECUTABLE_FILE, blob, true, OutputHandler.DEFAULT);
    // ls-files -s prints mode, blob id, stage number and path. Mode 100755 shows the
    // EXECUTABLE_FILE mode was stored.
    assertEquals("100755 " + blob.getName() + " 0\tdir/copy.txt", git(repo, "ls-files", "-s", "dir/copy.txt"));
    // The same blob under SYMLINK mode must be refused with a RepoException.
    assertThrows(RepoException.class, () -> index.runCacheInfo(FilePathSpec.parse("link"), FileMode2.SYMLINK, blob, true, OutputHandler.DEFAULT));

    index.setAssumeUnchanged(List.of(FilePathSpec.parse("file.txt")), true, OutputHandler.DEFAULT);
    index.setSkipWorktree(List.of(FilePathSpec.parse("dir/copy.txt")), true, OutputHandler.DEFAULT);
    // In ls-files -v, "S" marks skip-worktree and a lowercase tag marks assume-unchanged. Entries
    // are sorted by path, so dir/copy.txt comes first.
    assertEquals("S dir/copy.txt\nh file.txt", git(repo, "ls-files", "-v"));
    index.setAssumeUnchanged(List.of(FilePathSpec.parse("file.txt")), false, OutputHandler.DEFAULT);
    // Assume-unchanged was cleared just before, so this change to file.txt is visible to the index
    // refresh, which is only required not to throw.
    java.nio.file.Files.writeString(repo.resolve("file.txt"), "changed");
    index.refreshIndex(false, true);
  }

  @Test
  void subtreeIsAddedMergedAndSplit() throws Exception {
    Path lib = newRepository("lib");
    Path app = newRepository("app");
    // Copies lib's main into the app repository as its local branch lib, so subtree commands can
    // name it there.
    git(app, "fetch", "-q", lib.toString(), "main:lib");
    SubtreeCommand subtree = new SubtreeCommand(new CommandContext(app, new ProcessContext() {}), new ForwardingCommandRunner(git));
    subtree.addSubtree(FilePathSpec.parse("libs/lib"), ObjectKeyFactory.parse(git(app, "rev-parse", "lib")), false, ProgressListener.NONE);
    // newRepository wrote the repository name into file.txt, so the added copy must hold "lib".
    assertEquals("lib", git(app, "show", "HEAD:libs/lib/file.txt"));

    subtree.splitSubtree(FilePathSpec.parse("libs/lib"), Ref2.of("split"), null, false, ProgressListener.NONE);
    // Splitting the prefix back out gives the same commit id as lib's main, so the add kept lib's
    // history unchanged.
    assertEquals(git(app, "rev-parse", "lib"), git(app, "rev-parse", "split"));

    // Adds a new commit to lib, so the merge below has something to bring in.
    git(lib, "commit", "-q", "--allow-empty", "-m", "second");
    git(app, "fetch", "-q", lib.toString(), "main:lib");
    subtree.mergeSubtree(FilePathSpec.parse("libs/lib"), ref("lib"), ProgressListener.NONE);
    // The merge commit's second parent is the updated lib commit.
    assertEquals(git(app, "rev-parse", "lib"), git(app, "rev-parse", "HEAD^2"));
  }

  @Test
  void gitFlowIsMissingFromThisGit() throws Exception {
    Path repo = newRepository("repo");
    // version returns null when this git has no flow subcommand.
    assertNull(GitFlowCommand.version(git));
    GitFlowCommand flow = new GitFlowCommand(new CommandContext(repo, new ProcessContext() {}), new ForwardingCommandRunner(git));
    RepoException failure = assertThrows(RepoException.class, () -> flow.flow("init", List.of("-d"), ProgressListener.NONE));
    // Running a flow subcommand then fails with git's "not a git command" message, checked by
    // prefix only.
    assertTrue(failure.getMessage().startsWith("git: 'flow' is not a git command"), failure.getMessage());
  }

  @Test
  void progressLinesAreParsed() {
    List<String> texts = new ArrayList<>();
    List<Long> progress = new ArrayList<>();
    ProgressMonitor monitor = new ProgressMonitor() {
      @Override
      public void setProgress(long done, long total) {
        progress.add(done);
        progress.add(total);
      }

      @Override
      public void setText(String text) {
        texts.add(text);
      }
    };
    List<String> output = new ArrayList<>();
    // Non-progress lines go to this listener's setText.
    OutputHandler handler = new OutputHandler(new ProgressListener() {
      @Override
      public void close() {
      }

      @Override
      public void setProgress(long done, long total) {
      }

      @Override
      public void setText(String text) {
        output.add(text);
      }
    }, new GitProgressMonitor(monitor), false);
    // Matches the "Title: NN% (done/total)" pattern after the "remote: " prefix, so the monitor
    // gets text "Counting objects" and progress 2 of 4.
    handler.setText("remote: Counting objects:  50% (2/4)");
    handler.setText("Receiving objects: 100% (10/10), 1.2 KiB | 1.2 MiB/s, done.");
    // Has no percentage part, so it is passed on unchanged as plain output rather than progress.
    handler.setText("From /tmp/server");
    assertEquals(List.of("Counting objects", "Receiving objects"), texts);
    assertEquals(List.of(2L, 4L, 10L, 10L), progress);
    assertEquals(List.of("From /tmp/server"), output);
  }

  @Test
  void outputWindowShowsTheOutputOfTheLatestCommand() throws Exception {
    Path repo = newRepository("repo");
    OutputModel model = new OutputModel();
    CommandExecution execution = new CommandExecution(new ForwardingCommandRunner(git), repo);
    // The display is disposed in finally, so a failed assertion does not leave it for later tests.
    Display display = ThreadChecker.getDisplay();
    try {
      // Runnable::run serves as both background executors, so the work they are given runs at once
      // on the calling thread.
      AppContext app = new AppContext(ThreadChecker.getTheme(), new SettingsStore(home.resolve("settings.properties")), Main.createActivationManager(home, Runnable::run), Runnable::run);
      OutputPanel panel = new OutputPanel(model, app, new ProcessContext() {});
      // Every change to the model triggers a refresh of the panel.
      model.setOnChange(panel.createRefreshAction());
      panel.show(DialogMode.DEFAULT);

      assertEquals(0, execution.run(ProcessContext2.of("log", "--format=%s"), model, null));
      // Starts a new command in the model, so the window below shows only the second command's
      // output.
      model.startCommand();
      // Exit code 128 is what git returns when a revision cannot be resolved.
      assertEquals(128, execution.run(ProcessContext2.of("rev-parse", "--verify", "nope"), model, null));
      long end = System.currentTimeMillis() + 5000;
      // Pumps UI events for at most 5 seconds until the refresh has shown the error text.
      while (!panel.outputText.getText().contains("fatal") && System.currentTimeMillis() < end) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
      // The first command's output is gone. The window holds the command line and git's error for
      // the latest command only.
      assertEquals("git rev-parse --verify nope\nfatal: Needed a single revision\n", panel.outputText.getText());
      // The error line is drawn in the system's red.
      assertEquals(display.getSystemColor(SWT.COLOR_RED), panel.outputText.getStyleRangeAtOffset(panel.outputText.getText().indexOf("fatal")).foreground);
      assertTrue(OutputPanel.showForFailedCommand(app.getSettings()));
      panel.close(SWT.CANCEL);
      // Closing the panel stores its bounds under "std.output" in windows.properties inside the
      // test home.
      assertNotNull(new DialogStore(home.resolve("windows.properties")).getBounds("std.output"), "the window's bounds are kept");
    }
    finally {
      display.dispose();
    }
  }

  /**
   * Runs the command in the current directory with empty stdin and requires exit code 0. It
   * returns stdout decoded as UTF-8 and trimmed, so echo's newline is dropped.
   */
  private static String runForOutput(ProcessCommand command, ProcessContext2 args) throws RepoException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int exitCode = command.execute(args, Path.of("."), null, out, new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]), false, null, null, ProgressMonitor2.NONE, List.of());
    assertEquals(0, exitCode);
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  private static RefEntry2 ref(String name) {
    // A minimal ref entry whose ref and display name are both the given name.
    return new RefEntry2() {
      @Override
      public String getRef() {
        return name;
      }

      @Override
      public String getDisplayName() {
        return name;
      }
    };
  }

  /**
   * Creates a repository with branch main and one commit of file.txt, whose content is the
   * repository's name. The identity is set in the repository itself, so commits do not depend on
   * any global config.
   */
  private Path newRepository(String name) throws IOException, InterruptedException {
    Path repo = home.resolve(name);
    git(home, "init", "-q", "-b", "main", repo.toString());
    git(repo, "config", "user.name", "T");
    git(repo, "config", "user.email", "t@example.com");
    java.nio.file.Files.writeString(repo.resolve("file.txt"), name);
    git(repo, "add", "file.txt");
    git(repo, "commit", "-q", "-m", "first");
    return repo;
  }
}
