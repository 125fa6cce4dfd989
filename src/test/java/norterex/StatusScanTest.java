package norterex;

import static norterex.GitTestSupport.init;
import static norterex.GitTestSupport.write;
import static norterex.IndexStatusTest.git;
import static norterex.IndexStatusTest.lines;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusScanTest {

  private static final StoreOptions OPTIONS = new StoreOptions(ConfigScope2.DEFAULT);

  @TempDir
  Path dir;

  @BeforeAll
  static void configure() {
    Repository3.configureGit();
  }

  @Test
  void scanAgreesWithGitStatus() throws Exception {
    final Path sub = init(dir.resolve("sub"));
    write(sub, "s.txt", "s\n");
    git(sub, "add", ".");
    git(sub, "commit", "-q", "-m", "s");

    final Path repo = init(dir.resolve("r"));
    write(repo, ".gitignore", "*.log\nbuild/\n");
    for (String name : List.of("mod.txt", "gone.txt", "keep.txt", "exec.sh", "crlf.txt", "assumed.txt", "skipped.txt", "staged.txt",
                               "dir/inner.txt", "moved.txt")) {
      write(repo, name, name + "\n");
    }
    Files.createSymbolicLink(repo.resolve("link"), Path.of("keep.txt"));
    git(repo, "add", ".");
    git(repo, "-c", "protocol.file.allow=always", "submodule", "add", "-q", sub.toString(), "sub");
    git(repo, "commit", "-q", "-m", "one");

    write(repo, "mod.txt", "changed\n");
    Files.delete(repo.resolve("gone.txt"));
    Files.setPosixFilePermissions(repo.resolve("exec.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
    git(repo, "config", "core.autocrlf", "true");
    write(repo, "crlf.txt", "crlf.txt\r\n");
    write(repo, "assumed.txt", "changed\n");
    git(repo, "update-index", "--assume-unchanged", "assumed.txt");
    git(repo, "update-index", "--skip-worktree", "skipped.txt");
    Files.delete(repo.resolve("skipped.txt"));
    write(repo, "staged.txt", "staged\n");
    git(repo, "add", "staged.txt");
    write(repo, "added.txt", "added\n");
    git(repo, "add", "added.txt");
    write(repo, "intent.txt", "intent\n");
    git(repo, "add", "-N", "intent.txt");
    git(repo, "mv", "moved.txt", "dir/moved.txt");
    Files.delete(repo.resolve("link"));
    Files.createSymbolicLink(repo.resolve("link"), Path.of("mod.txt"));
    write(repo, "untracked.txt", "u\n");
    write(repo, "newdir/x.txt", "x\n");
    write(repo, "dir/debug.log", "log\n");
    write(repo, "build/out.bin", "bin\n");
    init(repo.resolve("nested"));
    write(repo, "nested/n.txt", "n\n");
    write(sub, "s.txt", "s2\n");
    git(sub, "commit", "-q", "-am", "s2");
    git(repo.resolve("sub"), "pull", "-q");

    assertEquals(lines(git(repo, "status", "--porcelain", "--ignored", "--no-renames")), scan(repo));
    git(repo, "config", "core.filemode", "false");
    git(repo, "config", "core.autocrlf", "false");
    assertEquals(lines(git(repo, "status", "--porcelain", "--ignored", "--no-renames")), scan(repo));

    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final StatusScanner2 scanner = scanner(repository);
      final StatusSnapshot snapshot = StatusSnapshot.collect(scanner, Set.of(FilePathSpec.parse("mod.txt"), FilePathSpec.parse("sub")));
      assertEquals(Set.of(FilePathSpec.parse("mod.txt"), FilePathSpec.parse("sub")), snapshot.getPaths());
      assertEquals(FileStatus2.CONTENT_MODIFIED, snapshot.getEntry(FilePathSpec.parse("mod.txt")).getFlags().getStatus());
      assertEquals(EntryState.NEW_COMMITS, snapshot.getIgnoredEntry(FilePathSpec.parse("sub")).getState());
    }
  }

  @Test
  void reportsConflictStagesAndSparseCheckout() throws Exception {
    final Path repo = init(dir.resolve("r"));
    for (String name : List.of("both.txt", "ours.txt", "theirs.txt", "in/a.txt", "out/b.txt")) {
      write(repo, name, name + "\n");
    }
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    git(repo, "checkout", "-q", "-b", "side");
    write(repo, "both.txt", "side\n");
    write(repo, "ours.txt", "side\n");
    git(repo, "rm", "-q", "theirs.txt");
    write(repo, "added.txt", "side\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "side");
    git(repo, "checkout", "-q", "main");
    write(repo, "both.txt", "main\n");
    git(repo, "rm", "-q", "ours.txt");
    write(repo, "theirs.txt", "main\n");
    write(repo, "added.txt", "main\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "main");
    git(repo, "merge", "-q", "side");
    assertEquals(lines(git(repo, "status", "--porcelain")), scan(repo));

    git(repo, "merge", "--abort");
    git(repo, "sparse-checkout", "set", "--no-cone", "/in/");
    write(repo, "in/new.txt", "new\n");
    assertEquals(lines(git(repo, "status", "--porcelain")), scan(repo));
  }

  @Test
  void updatesIndexWithGit() throws Exception {
    final Path repo = init(dir.resolve("r"));
    write(repo, "a.txt", "a\n");
    write(repo, "b.txt", "b\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    final ExecutorService executor = Executors.newCachedThreadPool();
    final ProcessCommand gitCommand = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
    try {
      final UpdateIndexCommand command = new UpdateIndexCommand(new WorkTreeSource(repo), new ForwardingCommandRunner(gitCommand));
      command.setAssumeUnchanged(List.of(FilePathSpec.parse("a.txt")), true, OutputHandler.DEFAULT);
      command.setSkipWorktree(List.of(FilePathSpec.parse("b.txt")), true, OutputHandler.DEFAULT);
      final ObjectKey blob = ObjectKeyFactory.parse(git(repo, "rev-parse", "HEAD:a.txt").trim());
      command.runCacheInfo(FilePathSpec.parse("tool/run.sh"), FileMode2.EXECUTABLE_FILE, blob, true, OutputHandler.DEFAULT);
      assertEquals(Set.of("h a.txt", "S b.txt", "H tool/run.sh"), lines(git(repo, "ls-files", "-v")));
      assertEquals("100755 " + blob.getName() + " 0\ttool/run.sh", git(repo, "ls-files", "-s", "tool/run.sh").trim());

      command.setAssumeUnchanged(List.of(FilePathSpec.parse("a.txt")), false, OutputHandler.DEFAULT);
      Files.setLastModifiedTime(repo.resolve("a.txt"), FileTime.fromMillis(System.currentTimeMillis() - 60_000));
      command.refreshIndex(false, true);
      try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
        final IndexEntry entry = IndexLoader.DEFAULT.load(repository).getRawEntry(FilePathSpec.parse("a.txt"));
        assertFalse(entry.isAssumeValid());
        assertEquals(Files.getLastModifiedTime(repo.resolve("a.txt")).to(TimeUnit.NANOSECONDS), entry.getModifiedNanos());
      }
    }
    finally {
      gitCommand.dispose();
      executor.shutdown();
    }
  }

  @Test
  void guardsAgainstLocalChanges() throws Exception {
    final Path sub = init(dir.resolve("sub"));
    write(sub, "s.txt", "s\n");
    git(sub, "add", ".");
    git(sub, "commit", "-q", "-m", "s");
    final Path repo = init(dir.resolve("r"));
    write(repo, "a.txt", "a\n");
    git(repo, "add", ".");
    git(repo, "-c", "protocol.file.allow=always", "submodule", "add", "-q", sub.toString(), "sub");
    git(repo, "commit", "-q", "-m", "one");
    final WorkingTree workingTree = new WorkingTree(repo, OPTIONS);
    write(repo, "untracked.txt", "u\n");
    assertTrue(workingTree.isClean(false, EolFixScope.NONE));
    assertFalse(workingTree.isClean(true, EolFixScope.NONE));

    git(repo.resolve("sub"), "commit", "-q", "--allow-empty", "-m", "s2");
    assertFalse(workingTree.isClean(false, EolFixScope.NONE));
    assertFalse(workingTree.isClean(false, EolFixScope.DIRTY));
    assertTrue(workingTree.isClean(false, true));

    write(repo, "a.txt", "changed\n");
    assertFalse(workingTree.isClean(false, true));
  }

  @Test
  void collectsMovedFiles() throws Exception {
    final Path repo = init(dir.resolve("r"));
    write(repo, "a.txt", "first\n");
    write(repo, "b.txt", "second\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    git(repo, "mv", "a.txt", "a2.txt");
    Files.move(repo.resolve("b.txt"), repo.resolve("b2.txt"));

    final RenameDetector detector = new RenameDetector(repo);
    final List<String> passed = new ArrayList<>();
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final StatusScanner2 scanner = scanner(repository);
      final StatusCache cache = StatusCache.create(detector, new DefaultEventListener() {
        @Override
        public void onRepositoryChanged(@NotNull StatusChange change) {
          passed.add(change.getPath().getPath());
        }
      });
      scanner.scan(scanner.getCurrentRoot(), cache);
      assertEquals(List.of("a2.txt"), paths(cache.getAddedFiles()));
      assertEquals(List.of("a.txt"), paths(cache.getRemovedFiles()));
      assertEquals(List.of("b2.txt"), paths(cache.getUntrackedFiles()));
      assertEquals(List.of("b.txt"), paths(cache.getMissingFiles()));
    }
    assertEquals(List.of(), passed);
  }


  @NotNull
  private static StatusScanner2 scanner(@NotNull Repository3 repository) throws RepoException {
    final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
    return StatusScanner2.create(new ScanRanges(Map.of(FilePathSpec.ROOT, ScanMode.RECURSIVE)),
                                 new RepositoryScanContext(repository, index, OPTIONS), false, false, false, false, false);
  }

  /**
   * @return The scan's result as the lines of <code>git status --porcelain --ignored</code>.
   */
  @NotNull
  private static Set<String> scan(@NotNull Path repo) throws RepoException {
    final Set<String> result = new TreeSet<>();
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final StatusScanner2 scanner = scanner(repository);
      scanner.scan(scanner.getCurrentRoot(), new DefaultEventListener() {
        @Override
        public void onRepositoryChanged(@NotNull StatusChange change) {
          final StatusEntry2 index = change.getIndexStatus();
          final FileStatus2 worktree = change.getFlags().getStatus();
          final String path = change.getPath().getPath();
          if (index == null) {
            result.add((worktree == FileStatus2.IGNORED ? "!! " : "?? ") + path);
            return;
          }
          if (index.getType() == FileStatus.CONFLICTED) {
            result.add(conflictCode(index.getConflictInfo()) + " " + path);
            return;
          }
          final char x = index.getType() == FileStatus.ADDED ? 'A' : index.getType() == FileStatus.MODIFIED ? 'M'
                                                                   : index.getType() == FileStatus.REMOVED ? 'D' : ' ';
          // MODIFIED also stands for a work tree that equals a modified index entry.
          final char y = worktree == FileStatus2.MODIFIED && x != 'M' || worktree == FileStatus2.CONTENT_MODIFIED ? 'M'
                         : worktree == FileStatus2.MISSING || worktree == FileStatus2.ADDED_MISSING ? x == 'D' ? ' ' : 'D'
                         : worktree == FileStatus2.INTENT_TO_ADD ? 'A' : ' ';
          if (x != ' ' || y != ' ') {
            result.add("" + x + y + " " + path);
          }
          if (x == 'D' && worktree == FileStatus2.UNCHANGED) {
            result.add("?? " + path);
          }
        }

        @Override
        public void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode context) {
          if (change.getKind() == DecisionKind.UNTRACKED || change.getKind() == DecisionKind.IGNORED) {
            result.add((change.getKind() == DecisionKind.IGNORED ? "!! " : "?? ") + change.getPath() + "/");
          }
        }

        @Override
        public void onStatusUpdated(@NotNull StatusNote note) {
          if (note.getState() == EntryState.UNTRACKED) {
            result.add("?? " + note.getPath() + "/");
          }
          else if (note.getState() == EntryState.NEW_COMMITS || note.getState() == EntryState.MODIFIED) {
            result.add(" M " + note.getPath());
          }
        }
      });
    }
    return result;
  }

  @NotNull
  private static String conflictCode(@NotNull ConflictKind kind) {
    return switch (kind) {
      case BOTH_DELETED -> "DD";
      case ADDED_BY_US -> "AU";
      case DELETED_BY_THEM -> "UD";
      case ADDED_BY_THEM -> "UA";
      case DELETED_BY_US -> "DU";
      case BOTH_ADDED -> "AA";
      case BOTH_MODIFIED -> "UU";
    };
  }

  @NotNull
  private static List<String> paths(@NotNull List<StatusChange> changes) {
    return changes.stream().map(c -> c.getPath().getPath()).toList();
  }
}
