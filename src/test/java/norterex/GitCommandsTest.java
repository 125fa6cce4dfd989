package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GitCommandsTest {
  private static ExecutorService executor;
  private static ProcessCommand git;

  @TempDir
  Path home;

  @BeforeAll
  static void createGit() {
    executor = Executors.newCachedThreadPool();
    git = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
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
    assertTrue(ProcessCommand.isAtLeast(git.getVersion(), "2.16"));
    assertFalse(ProcessCommand.isAtLeast("2.9.1", "2.16"));
    assertTrue(ProcessCommand.isAtLeast("2.39.0.windows.1", "2.39"));
    assertFalse(git.isCygwin());

    assertEquals("C", runForOutput(git, ProcessContext2.of("-c", "alias.lang=!echo $LANG", "lang")));
    System.setProperty("executable.language", "de_DE.UTF-8");
    ProcessCommand german = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
    System.clearProperty("executable.language");
    assertEquals("de_DE.UTF-8", runForOutput(german, ProcessContext2.of("-c", "alias.lang=!echo $LANG", "lang")));

    long start = System.nanoTime();
    ProgressMonitor2 cancelSoon = () -> System.nanoTime() - start > 300_000_000L;
    PathGitCommand sleeper = new PathGitCommand(home, new ForwardingCommandRunner(git));
    ProcessStreams2 streams = new ProcessStreams2(new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]));
    assertThrows(CancelException.class, () -> sleeper.run(ProcessContext2.of("-c", "alias.slow=!sleep 20", "slow"), streams, LineListener.NONE, cancelSoon));
    assertTrue(System.nanoTime() - start < 10_000_000_000L, "the process was stopped");
  }

  @Test
  void tagsAreCreatedWithMessageFileAndDeletedAndFailuresCarryGitsMessage() throws Exception {
    Path repo = newRepository("repo");
    ProcessRunner runner = new ForwardingCommandRunner(git);
    new TagCommand(repo, runner, new FileSystem(home.resolve("tmp"))).tag("v1", null, false, false, "Release one", ProgressListener.NONE);
    assertEquals("tag", git(repo, "cat-file", "-t", "v1"));
    assertTrue(git(repo, "cat-file", "-p", "v1").endsWith("Release one"));

    RepoException failure = assertThrows(RepoException.class, () -> new TagCommand(repo, runner, new FileSystem(home.resolve("tmp"))).tag("v1", null, false, null, null, ProgressListener.NONE));
    assertEquals("fatal: tag 'v1' already exists", failure.getMessage());

    new TagCommand2(repo, runner).deleteTag("v1", OutputHandler.DEFAULT);
    assertEquals("", git(repo, "tag"));
    failure = assertThrows(RepoException.class, () -> new TagCommand2(repo, runner).deleteTag("v1", OutputHandler.DEFAULT));
    assertEquals("error: tag 'v1' not found.", failure.getMessage());
  }

  @Test
  void subtreeIsAddedMergedAndSplit() throws Exception {
    Path lib = newRepository("lib");
    Path app = newRepository("app");
    git(app, "fetch", "-q", lib.toString(), "main:lib");
    SubtreeCommand subtree = new SubtreeCommand(new CommandContext(app, new ProcessContext() {}), new ForwardingCommandRunner(git));
    subtree.addSubtree(FilePathSpec.parse("libs/lib"), ObjectKeyFactory.parse(git(app, "rev-parse", "lib")), false, ProgressListener.NONE);
    assertEquals("lib", git(app, "show", "HEAD:libs/lib/file.txt"));

    subtree.splitSubtree(FilePathSpec.parse("libs/lib"), Ref2.of("split"), null, false, ProgressListener.NONE);
    assertEquals(git(app, "rev-parse", "lib"), git(app, "rev-parse", "split"));

    git(lib, "commit", "-q", "--allow-empty", "-m", "second");
    git(app, "fetch", "-q", lib.toString(), "main:lib");
    subtree.mergeSubtree(FilePathSpec.parse("libs/lib"), ref("lib"), ProgressListener.NONE);
    assertEquals(git(app, "rev-parse", "lib"), git(app, "rev-parse", "HEAD^2"));
  }

  @Test
  void gitFlowIsMissingFromThisGit() throws Exception {
    Path repo = newRepository("repo");
    assertNull(GitFlowCommand.version(git));
    GitFlowCommand flow = new GitFlowCommand(new CommandContext(repo, new ProcessContext() {}), new ForwardingCommandRunner(git));
    RepoException failure = assertThrows(RepoException.class, () -> flow.flow("init", List.of("-d"), ProgressListener.NONE));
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
    handler.setText("remote: Counting objects:  50% (2/4)");
    handler.setText("Receiving objects: 100% (10/10), 1.2 KiB | 1.2 MiB/s, done.");
    handler.setText("From /tmp/server");
    assertEquals(List.of("Counting objects", "Receiving objects"), texts);
    assertEquals(List.of(2L, 4L, 10L, 10L), progress);
    assertEquals(List.of("From /tmp/server"), output);
  }

  private static String runForOutput(ProcessCommand command, ProcessContext2 args) throws RepoException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int exitCode = command.execute(args, Path.of("."), null, out, new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]), false, null, null, ProgressMonitor2.NONE, List.of());
    assertEquals(0, exitCode);
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  private static RefEntry2 ref(String name) {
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

  private String git(Path dir, String... args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<>(List.of("git"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), () -> "git " + String.join(" ", args) + ": " + out);
    return out;
  }
}
