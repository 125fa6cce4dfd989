package norterex;

import static norterex.GitTestSupport.init;
import static norterex.GitTestSupport.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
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
    Repository3.configureGit();
  }

  @Test
  void loadsIndexVersionsStagesAndEntryList() throws Exception {
    final Path repo = init(dir.resolve("r"));
    write(repo, "a.txt", "a\n");
    write(repo, "d/e/b.txt", "b\n");
    write(repo, "c.txt", "c\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    git(repo, "checkout", "-q", "-b", "side");
    write(repo, "a.txt", "side\n");
    git(repo, "commit", "-q", "-am", "side");
    git(repo, "checkout", "-q", "main");
    write(repo, "a.txt", "main\n");
    git(repo, "commit", "-q", "-am", "main");
    git(repo, "merge", "-q", "side");
    write(repo, "new.txt", "");
    git(repo, "add", "-N", "new.txt");
    git(repo, "rm", "-q", "--cached", "c.txt");
    write(repo, "d/e/b.txt", "staged\n");
    git(repo, "add", "d/e/b.txt");

    for (String version : List.of("2", "3", "4")) {
      git(repo, "update-index", "--index-version", version);
      try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
        final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
        final Set<String> stages = new TreeSet<>();
        index.forEachEntry(o -> {
          final IndexEntry entry = (IndexEntry)o;
          for (ConflictStage stage : ConflictStage.values()) {
            final IndexStage s = entry.getStageEntry(stage);
            if (s != null) {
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
    git(repo, "config", "core.trustctime", "false");
    write(repo, "a.txt", "aaa\n");
    git(repo, "add", ".");
    git(repo, "commit", "-q", "-m", "one");
    final FilePathSpec path = FilePathSpec.parse("a.txt");
    final long mtime;
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      mtime = IndexLoader.DEFAULT.load(repository).getRawEntry(path).getModifiedNanos();
    }
    write(repo, "a.txt", "bbb\n");
    Files.setLastModifiedTime(repo.resolve("a.txt"), FileTime.from(mtime, TimeUnit.NANOSECONDS));
    // Same stat data and an index written after the file: unchanged, as for git.
    final Path index = repo.resolve(".git/index");
    Files.setLastModifiedTime(index, FileTime.from(mtime + 5_000_000_000L, TimeUnit.NANOSECONDS));
    assertNull(modification(repo, path));
    assertEquals("", git(repo, "status", "--porcelain"));
    // Racy: the index is not newer than the file, so the content decides.
    Files.setLastModifiedTime(index, FileTime.from(mtime, TimeUnit.NANOSECONDS));
    assertTrue(modification(repo, path).isContentChanged());
    assertEquals(" M a.txt\n", git(repo, "status", "--porcelain"));
  }

  @Test
  void mapsIdentitiesLikeGitMailmap() throws Exception {
    final Path repo = init(dir.resolve("r"));
    write(repo, ".mailmap", String.join("\n",
                                        "Proper Name <proper@example.com>",
                                        "<new@example.com> <OLD@example.com>  # comment",
                                        "Joe Dev <joe@example.com> <joe@old.example.com>",
                                        "Jane <jane@example.com> Jane Doe <JD@example.com>",
                                        ""));
    final RenameMapping mapping = RenameMapping.fromPath(repo.resolve(".mailmap"), null);
    for (String identity : List.of("Some One <proper@example.com>", "A <old@example.com>", "Jo <joe@old.example.com>",
                                   "jane doe <jd@example.com>", "Other <jd@example.com>", "Nobody <nobody@example.com>")) {
      final int lt = identity.indexOf('<');
      final CommitMeta meta = mapping.map(new CommitMeta(identity.substring(0, lt - 1), identity.substring(lt + 1, identity.length() - 1),
                                                         new Date(0), 0));
      assertEquals(git(repo, "check-mailmap", identity).trim(), meta.getName() + " <" + meta.getEmail() + ">");
    }
  }

  private static Modification modification(@NotNull Path repo, @NotNull FilePathSpec path) throws Exception {
    try (Repository3 repository = Repository3.open2(repo, null, ConfigScope2.DEFAULT)) {
      final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
      final LazyEntry entry = new LazyEntry(GitAttributesFile.create(repo, false, false), (filter, file, content) -> content);
      entry.path = path;
      entry.file = repo.resolve(path.getPath());
      entry.exists = true;
      entry.delegate = FileInfo.of(entry.file, path);
      final StatusScanner scanner = StatusScanner.open(index, repository, ConfigScope2.DEFAULT, TimestampPrecision.nanos);
      return scanner.getModification(index.getRawEntry(path), entry, CancellationCheck2.NEVER);
    }
  }

  @NotNull
  private static String mode(@NotNull FileMode2 mode) {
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
    for (String line : output.split("\n")) {
      if (!line.isEmpty()) {
        result.add(line);
      }
    }
    return result;
  }

  @NotNull
  static String git(@NotNull Path dir, String... args) throws IOException, InterruptedException {
    return GitTestSupport.run(GitTestSupport.ISOLATED, true, dir, args);
  }
}
