/*
 * Integration tests that drive the git command line in temporary repositories and require the
 * library to give the same answers. They cover index loading for index versions 2, 3 and 4 against
 * `ls-files -s`, stat-then-content change detection including racy timestamps, and mailmap mapping
 * against `check-mailmap`. They also compare full status scans and conflict and sparse states
 * against `status --porcelain`, and cover index updates made through `UpdateIndexCommand`,
 * work-tree cleanliness with a submodule, and rename pairing. `repository` builds the shared
 * repository `r`, optionally with submodule `sub`. `scan` turns listener callbacks into porcelain
 * lines so that both sides compare as sorted sets.
 */
package norterex;

import static norterex.GitTestSupport.init;
import static norterex.GitTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

class IndexStatusTest {

  private static final StoreOptions OPTIONS = new StoreOptions(ConfigScope2.DEFAULT);

  @TempDir
  Path dir;

  @BeforeAll
  static void configure() {
    // Runs once before any test opens a repository.
    Repository3.configureGit();
  }

  @Test
  void loadsIndexVersionsStagesAndEntryList() throws Exception {
    final Path repo = repository(false, "a.txt", "d/e/b.txt", "c.txt");
    // Both branches change `a.txt` differently, so the merge leaves it with conflict stages.
    git(repo, "checkout", "-q", "-b", "side");
    write(repo, "a.txt", "side\n");
    git(repo, "commit", "-q", "-am", "side");
    git(repo, "checkout", "-q", "main");
    write(repo, "a.txt", "main\n");
    git(repo, "commit", "-q", "-am", "main");
    git(repo, "merge", "-q", "side");
    // Adds an intent-to-add file, drops `c.txt` from the index only and stages a change to
    // `d/e/b.txt`; these give the expected statuses checked further down.
    write(repo, "new.txt", "");
    git(repo, "add", "-N", "new.txt");
    git(repo, "rm", "-q", "--cached", "c.txt");
    write(repo, "d/e/b.txt", "staged\n");
    git(repo, "add", "d/e/b.txt");

    for (String version : List.of("2", "3", "4")) {
      // Rewrites the same index in each on-disk format before reloading it, so every format must
      // yield the same entries.
      git(repo, "update-index", "--index-version", version);
      try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
        final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
        final Set<String> stages = new TreeSet<>();
        index.forEachEntry(o -> {
          // The callback receives `Object`, so the entry is cast.
          final IndexEntry entry = (IndexEntry)o;
          for (ConflictStage stage : ConflictStage.values()) {
            final IndexStage s = entry.getStageEntry(stage);
            if (s != null) {
              // Builds the same text as a `git ls-files -s` line: mode, object id, stage number, a
              // tab, then the path.
              stages.add(mode(s.getFileMode()) + " " + s.getObjectId().getName() + " " + stage.getNumber() + "\t" + entry.getPath());
            }
          }
        });
        assertEquals(lines(git(repo, "ls-files", "-s")), stages, "index version " + version);
        assertTrue(index.hasConflicts());
        assertTrue(index.hasConflict(FilePathSpec.parse("a.txt")));
        assertEquals(ConflictKind.BOTH_MODIFIED, IndexSnapshot.getConflictInfo(index.getRawEntry(FilePathSpec.parse("a.txt"))));
        assertTrue(IndexSnapshot.isUpToDate(index, repository));

        final IndexScanner scanner = IndexScanner.create(new RepositoryScanContext(repository, index, OPTIONS));
        final Map<String, FileStatus> types = new HashMap<>();
        for (StatusItem item : scanner.getEntries()) {
          types.put(item.getPath().getPath(), item.getStatusEntry().getType());
        }
        assertEquals(Map.of("a.txt", FileStatus.CONFLICTED, "c.txt", FileStatus.REMOVED, "d/e/b.txt", FileStatus.MODIFIED,
                            "new.txt", FileStatus.INTENT_TO_ADD), types);
        assertTrue(scanner.hasChanges());
      }
    }
  }

  @Test
  void comparesStatDataThenContent() throws Exception {
    final Path repo = init(dir.resolve("r"));
    // With ctime not trusted, the rewrite's new ctime cannot by itself mark the file changed.
    git(repo, "config", "core.trustctime", "false");
    write(repo, "a.txt", "aaa\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    final FilePathSpec path = FilePathSpec.parse("a.txt");
    final long mtime;
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      mtime = IndexLoader.DEFAULT.load(repository).getRawEntry(path).getModifiedNanos();
    }
    // `bbb` has the same length as `aaa` and the old mtime is restored, so the stat data matches
    // the index while the content differs.
    write(repo, "a.txt", "bbb\n");
    Files.setLastModifiedTime(repo.resolve("a.txt"), FileTime.from(mtime, TimeUnit.NANOSECONDS));
    // Same stat data and an index written after the file: unchanged, as for git.
    final Path index = repo.resolve(".git/index");
    // The index is 5 seconds newer than the file, so matching stat data is taken as proof of no
    // change and a null modification is expected.
    Files.setLastModifiedTime(index, FileTime.from(mtime + 5_000_000_000L, TimeUnit.NANOSECONDS));
    assertNull(modification(repo, path));
    assertEquals("", git(repo, "status", "--porcelain"));
    // Racy: the index is not newer than the file, so the content decides.
    Files.setLastModifiedTime(index, FileTime.from(mtime, TimeUnit.NANOSECONDS));
    // Index and file now share one mtime, so stat data cannot be trusted and the differing content
    // must be read.
    assertTrue(modification(repo, path).isContentChanged());
    assertEquals(" M a.txt\n", git(repo, "status", "--porcelain"));
  }

  @Test
  void mapsIdentitiesLikeGitMailmap() throws Exception {
    final Path repo = init(dir.resolve("r"));
    // The entries cover mapping by email alone, an email-only replacement matched
    // case-insensitively with a trailing comment, name and email replacement, and a match on both
    // name and email.
    write(repo, ".mailmap", String.join("\n",
                                        "Proper Name <proper@example.com>",
                                        "<new@example.com> <OLD@example.com>  # comment",
                                        "Joe Dev <joe@example.com> <joe@old.example.com>",
                                        "Jane <jane@example.com> Jane Doe <JD@example.com>",
                                        ""));
    final RenameMapping mapping = RenameMapping.fromPath(repo.resolve(".mailmap"), null);
    for (String identity : List.of("Some One <proper@example.com>", "A <old@example.com>", "Jo <joe@old.example.com>",
                                   "jane doe <jd@example.com>", "Other <jd@example.com>", "Nobody <nobody@example.com>")) {
      // Splits `Name <email>`: the name ends one character before `<` and the email lies between
      // the brackets.
      final int lt = identity.indexOf('<');
      final CommitMeta meta = mapping.map(new CommitMeta(identity.substring(0, lt - 1), identity.substring(lt + 1, identity.length() - 1),
                                                         new Date(0), 0));
      assertEquals(git(repo, "check-mailmap", identity).trim(), meta.getName() + " <" + meta.getEmail() + ">");
    }
  }

  @Test
  void scanAgreesWithGitStatus() throws Exception {
    // Written before `repository` runs, so the ignore file and the symlink to `keep.txt` end up in
    // the first commit.
    write(dir, "r/.gitignore", "*.log\nbuild/\n");
    Files.createSymbolicLink(dir.resolve("r/link"), Path.of("keep.txt"));
    final Path repo = repository(true, "mod.txt", "gone.txt", "keep.txt", "exec.sh", "crlf.txt", "assumed.txt", "skipped.txt", "staged.txt",
                                 "dir/inner.txt", "moved.txt");
    final Path sub = dir.resolve("sub");

    write(repo, "mod.txt", "changed\n");
    Files.delete(repo.resolve("gone.txt"));
    Files.setPosixFilePermissions(repo.resolve("exec.sh"), PosixFilePermissions.fromString("rwxr-xr-x"));
    // With `autocrlf` on, the CRLF content normalizes to the committed text; after it is turned
    // off, both sides must agree again.
    git(repo, "config", "core.autocrlf", "true");
    write(repo, "crlf.txt", "crlf.txt\r\n");
    write(repo, "assumed.txt", "changed\n");
    // Assume-unchanged hides the edit, and skip-worktree hides the deletion that follows.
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
    // Retargeting the committed link makes it a modified symlink.
    Files.createSymbolicLink(repo.resolve("link"), Path.of("mod.txt"));
    write(repo, "untracked.txt", "u\n");
    write(repo, "newdir/x.txt", "x\n");
    write(repo, "dir/debug.log", "log\n");
    write(repo, "build/out.bin", "bin\n");
    // An unregistered nested repository, which git lists as an untracked directory.
    init(repo.resolve("nested"));
    write(repo, "nested/n.txt", "n\n");
    write(sub, "s.txt", "s2\n");
    // A new commit upstream, pulled into the submodule checkout, leaves `sub` at commits other
    // than the recorded one.
    git(sub, "commit", "-q", "-am", "s2");
    git(repo.resolve("sub"), "pull", "-q");

    assertEquals(lines(git(repo, "status", "--porcelain", "--ignored", "--no-renames")), scan(repo));
    // With file modes ignored, the `exec.sh` mode change no longer counts.
    git(repo, "config", "core.filemode", "false");
    git(repo, "config", "core.autocrlf", "false");
    assertEquals(lines(git(repo, "status", "--porcelain", "--ignored", "--no-renames")), scan(repo));

    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final StatusScanner2 scanner = scanner(repository);
      // Collection is limited to the two requested paths; the submodule state is expected through
      // the ignored-entry lookup.
      final StatusSnapshot snapshot = StatusSnapshot.collect(scanner, Set.of(FilePathSpec.parse("mod.txt"), FilePathSpec.parse("sub")));
      assertEquals(Set.of(FilePathSpec.parse("mod.txt"), FilePathSpec.parse("sub")), snapshot.getPaths());
      assertEquals(FileStatus2.CONTENT_MODIFIED, snapshot.getEntry(FilePathSpec.parse("mod.txt")).getFlags().getStatus());
      assertEquals(EntryState.NEW_COMMITS, snapshot.getIgnoredEntry(FilePathSpec.parse("sub")).getState());
    }
  }

  @Test
  void reportsConflictStagesAndSparseCheckout() throws Exception {
    // The branches produce one of each case: `both.txt` modified on both sides, `ours.txt` deleted
    // here and changed there, `theirs.txt` the reverse, and `added.txt` added on both sides.
    final Path repo = repository(false, "both.txt", "ours.txt", "theirs.txt", "in/a.txt", "out/b.txt");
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
    // Only `/in/` stays checked out, so the other tracked files become skip-worktree, and the new
    // file inside `in` is untracked.
    git(repo, "sparse-checkout", "set", "--no-cone", "/in/");
    write(repo, "in/new.txt", "new\n");
    assertEquals(lines(git(repo, "status", "--porcelain")), scan(repo));
  }

  @Test
  void updatesIndexWithGit() throws Exception {
    final Path repo = repository(false, "a.txt", "b.txt");
    // The executor and process command are released in `finally`, even when an assertion fails.
    final ExecutorService executor = Executors.newCachedThreadPool();
    final ProcessCommand gitCommand = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
    try {
      final UpdateIndexCommand command = new UpdateIndexCommand(new WorkTreeSource(repo), new ForwardingCommandRunner(gitCommand));
      command.setAssumeUnchanged(List.of(FilePathSpec.parse("a.txt")), true, OutputHandler.DEFAULT);
      command.setSkipWorktree(List.of(FilePathSpec.parse("b.txt")), true, OutputHandler.DEFAULT);
      final ObjectKey blob = ObjectKeyFactory.parse(git(repo, "rev-parse", "HEAD:a.txt").trim());
      // Registers an executable entry that points at `a.txt`'s blob, with no file written to the
      // work tree.
      command.runCacheInfo(FilePathSpec.parse("tool/run.sh"), FileMode2.EXECUTABLE_FILE, blob, true, OutputHandler.DEFAULT);
      // `ls-files -v` tags assume-unchanged entries with lowercase `h`, skip-worktree entries with
      // `S` and plain cached entries with `H`.
      assertEquals(Set.of("h a.txt", "S b.txt", "H tool/run.sh"), lines(git(repo, "ls-files", "-v")));
      assertEquals("100755 " + blob.getName() + " 0\ttool/run.sh", git(repo, "ls-files", "-s", "tool/run.sh").trim());

      command.setAssumeUnchanged(List.of(FilePathSpec.parse("a.txt")), false, OutputHandler.DEFAULT);
      // Backdating by a minute makes the file's mtime differ from the recorded one, so the refresh
      // must store the new value.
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
    final Path repo = repository(true, "a.txt");
    final WorkingTree workingTree = new WorkingTree(repo, OPTIONS);
    write(repo, "untracked.txt", "u\n");
    // The first argument decides whether untracked files count: `untracked.txt` only spoils the
    // check when it is true.
    assertTrue(workingTree.isClean(false, EolFixScope.NONE));
    assertFalse(workingTree.isClean(true, EolFixScope.NONE));
    // The submodule's own file now lies outside its sparse checkout; git reports nothing, and
    // neither may the check.
    git(repo.resolve("sub"), "sparse-checkout", "set", "--no-cone", "/none/");
    assertEquals("", git(repo, "status", "--porcelain", "--untracked-files=no"));
    assertTrue(workingTree.isClean(false, EolFixScope.NONE), "a sparse submodule's files outside its checkout are no change");

    // New commits in the submodule fail the check with `NONE` and `DIRTY`, but pass the overload
    // taking `true`, until a real file change is made.
    git(repo.resolve("sub"), "commit", "-q", "--allow-empty", "-m", "s2");
    assertFalse(workingTree.isClean(false, EolFixScope.NONE));
    assertFalse(workingTree.isClean(false, EolFixScope.DIRTY));
    assertTrue(workingTree.isClean(false, true));

    write(repo, "a.txt", "changed\n");
    assertFalse(workingTree.isClean(false, true));
  }

  @Test
  void pairsRenamesByContent() throws Exception {
    final Path repo = repository(false, "a.txt", "b.txt");
    // `a.txt` is renamed in the index and `b.txt` only on disk, so one pair shows as added/removed
    // and the other as untracked/missing.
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
    final Set<String> renames = new TreeSet<>();
    for (Pair<CachedChange, CachedChange> pair : detector.getRenames()) {
      renames.add(pair.first.getOtherPath() + " -> " + pair.second.getOtherPath());
    }
    assertEquals(Set.of("a.txt -> a2.txt", "b.txt -> b2.txt"), renames);
    // Every change goes into the cache, so the outer listener must receive none.
    assertEquals(List.of(), passed);
  }

  @NotNull
  private static StatusScanner2 scanner(@NotNull Repository3 repository) throws RepoException {
    final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
    // Scans the whole tree recursively from the root.
    return StatusScanner2.create(new ScanRanges(Map.of(FilePathSpec.ROOT, ScanMode.RECURSIVE)),
                                 new RepositoryScanContext(repository, index, OPTIONS), false, false, false, false, false);
  }

  /**
   * @return The scan's result as the lines of <code>git status --porcelain --ignored</code>.
   */
  @NotNull
  private static Set<String> scan(@NotNull Path repo) throws RepoException {
    // Sorted, so a failing comparison shows both sides in the same order.
    final Set<String> result = new TreeSet<>();
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final StatusScanner2 scanner = scanner(repository);
      scanner.scan(scanner.getCurrentRoot(), new DefaultEventListener() {
        @Override
        public void onRepositoryChanged(@NotNull StatusChange change) {
          final StatusEntry2 index = change.getIndexStatus();
          final FileStatus2 worktree = change.getFlags().getStatus();
          final String path = change.getPath().getPath();
          // No index entry: the path is untracked or ignored.
          if (index == null) {
            result.add((worktree == FileStatus2.IGNORED ? "!! " : "?? ") + path);
            return;
          }
          if (index.getType() == FileStatus.CONFLICTED) {
            result.add(conflictCode(index.getConflictInfo()) + " " + path);
            return;
          }
          // Index column of the porcelain code.
          final char x = index.getType() == FileStatus.ADDED ? 'A' : index.getType() == FileStatus.MODIFIED ? 'M'
                                                                   : index.getType() == FileStatus.REMOVED ? 'D' : ' ';
          // MODIFIED also stands for a work tree that equals a modified index entry.
          final char y = worktree == FileStatus2.MODIFIED && x != 'M' || worktree == FileStatus2.CONTENT_MODIFIED ? 'M'
                         : worktree == FileStatus2.MISSING || worktree == FileStatus2.ADDED_MISSING ? x == 'D' ? ' ' : 'D'
                         : worktree == FileStatus2.INTENT_TO_ADD ? 'A' : ' ';
          // Paths clean in both columns produce no line.
          if (x != ' ' || y != ' ') {
            result.add("" + x + y + " " + path);
          }
          // A staged deletion whose file is still present also shows up in git as untracked.
          if (x == 'D' && worktree == FileStatus2.UNCHANGED) {
            result.add("?? " + path);
          }
        }

        @Override
        public void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode context) {
          // Whole directories reported as one decision get the trailing slash git prints for them.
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
            // A submodule with new commits or local changes appears in git as ` M`.
            result.add(" M " + note.getPath());
          }
        }
      });
    }
    return result;
  }

  @NotNull
  private static String conflictCode(@NotNull ConflictKind kind) {
    // Git's two-letter porcelain codes for each kind of unmerged path.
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

  /**
   * @return the repository "r" whose first commit holds the files, each containing its name, and the submodule "sub" if wanted
   */
  @NotNull
  private Path repository(boolean submodule, String... names) throws Exception {
    final Path repo = init(dir.resolve("r"));
    for (String name : names) {
      // Each file holds its own name plus a newline, so contents differ between files and from any
      // later edit in these tests.
      write(repo, name, name + "\n");
    }
    git(repo, "add", ".");
    if (submodule) {
      final Path sub = init(dir.resolve("sub"));
      write(sub, "s.txt", "s\n");
      git(sub, "add", ".");
      git(sub, "commit", "-q", "-m", "s");
      // Added before the commit, so `.gitmodules` and the gitlink belong to the first commit.
      git(repo, "submodule", "add", "-q", sub.toString(), "sub");
    }
    git(repo, "commit", "-q", "-m", "one");
    return repo;
  }

  private static Modification modification(@NotNull Path repo, @NotNull FilePathSpec path) throws Exception {
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
      // The content filter returns its input unchanged, so no attribute-driven conversion alters
      // what is compared.
      final LazyEntry entry = new LazyEntry(GitAttributesFile.create(repo, false, false), (filter, file, content) -> content);
      // The entry is filled in by hand with the path, its file, its existence and its file info.
      entry.path = path;
      entry.file = repo.resolve(path.getPath());
      entry.exists = true;
      entry.delegate = FileInfo.of(entry.file, path);
      // Nanosecond precision makes the comparison use the full mtime recorded in the index.
      final StatusScanner scanner = StatusScanner.open(index, repository, ConfigScope2.DEFAULT, TimestampPrecision.nanos);
      return scanner.getModification(index.getRawEntry(path), entry, CancellationCheck2.NEVER);
    }
  }

  @NotNull
  private static String mode(@NotNull FileMode2 mode) {
    // The octal modes as `ls-files -s` prints them.
    return switch (mode) {
      case REGULAR_FILE -> "100644";
      case EXECUTABLE_FILE -> "100755";
      case SYMLINK -> "120000";
      case GITLINK -> "160000";
      case TREE -> "040000";
    };
  }

  @NotNull
  static Set<String> lines(@NotNull String output) {
    final Set<String> result = new TreeSet<>();
    // Empty lines are dropped and duplicates collapse, so a trailing newline and the output order
    // do not affect comparisons.
    for (String line : output.split("\n")) {
      if (!line.isEmpty()) {
        result.add(line);
      }
    }
    return result;
  }

  @NotNull
  static String git(@NotNull Path dir, String... args) throws IOException, InterruptedException {
    // Runs git in the isolated test environment from `GitTestSupport`.
    return GitTestSupport.run(GitTestSupport.ISOLATED, true, dir, args);
  }
}
