/*
 * Checks Repository3 against the git command line. It covers the built-in file backend reading
 * objects, packs, refs, reflogs and files; the same answers from it and the JGit-based backend;
 * the exceptions lookups raise; bare repositories and linked worktrees; and fetching blobs a
 * partial clone lacks. createRepository builds the shared fixture and git() runs git with ISOLATED
 * settings; other test classes reuse both. Repository3.configureGit runs once before any test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryCoreTest {

  /**
   * Reads a blob's whole content as UTF-8 text, which is the form readFile returns in these tests.
   */
  private static final ContentOption AS_TEXT = StreamTask.of(stream -> new String(stream.readAllBytes(), StandardCharsets.UTF_8));

  @TempDir
  Path dir;

  @BeforeAll
  static void configure() {
    Repository3.configureGit();
  }

  @Test
  void opensAndReadsWithBuiltInBackend() throws Exception {
    createRepository(dir);
    git(dir, "tag", "-a", "-m", "release", "v1", "HEAD~1");
    // gc packs the first two commits and the tag, while the third commit with its 2 MiB
    // (2,097,152-byte) file stays loose. Reading thus covers packed and loose objects and a large
    // blob.
    git(dir, "gc", "-q");
    final String big = "x".repeat(2 * 1024 * 1024);
    Files.writeString(dir.resolve("big.txt"), big);
    git(dir, "add", "big.txt");
    git(dir, "commit", "-q", "-m", "third\n\nwith a body");
    final String head = git(dir, "rev-parse", "HEAD");

    try (Repository3 repo = Repository3.open2(dir, null, ConfigScope2.DEFAULT)) {
      assertInstanceOf(FileRepository2.class, repo);
      // getIndex gives the current branch first and its commit second.
      final Pair index = repo.getIndex(true);
      assertEquals(Ref2.of("refs/heads/main"), index.first);
      assertEquals(head, ((ObjectKey)index.second).getName());

      final CommitData commit = repo.getObject(key(head));
      assertEquals(git(dir, "rev-parse", "HEAD^{tree}"), commit.getTreeId().getName());
      assertEquals(List.of(key(git(dir, "rev-parse", "HEAD~1"))), commit.getParents());
      // The commit was made with a blank line between subject and body, yet the expected message
      // has none.
      assertEquals("third\nwith a body", commit.getMessage());
      assertEquals("Tester", commit.getAuthor().getName());
      assertEquals(big, Repository3.readFile(FilePathSpec.parse("big.txt"), commit, repo, AS_TEXT));

      final ObjectKey packedTree = key(git(dir, "rev-parse", "HEAD~1^{tree}"));
      // The git helper's output lacks the file's final newline, as its rev-parse ids show, so the
      // newline is added back.
      assertEquals(git(dir, "show", "HEAD~1:a.txt") + "\n", Repository3.readFile(FilePathSpec.parse("a.txt"), packedTree, repo, AS_TEXT));
      assertEquals("b\n", Repository3.readFile(FilePathSpec.parse("dir/b.txt"), packedTree, repo, AS_TEXT));

      // getTree on the tag object gives the kind and id of what the tag points at, which is the
      // first commit.
      final RefInfo2 tag = repo.getTree(key(git(dir, "rev-parse", "v1")));
      assertEquals(ObjectKind.commit, tag.getKind());
      assertEquals(git(dir, "rev-parse", "v1^{commit}"), tag.getTargetId().getName());

      final Set<String> refNames = new HashSet<>();
      for (Object ref : repo.getRefs()) {
        refNames.add(((RefInfo)ref).getName());
      }
      // HEAD, both branches and the tag are all listed, although gc packed some of them.
      assertEquals(Set.of("HEAD", "refs/heads/main", "refs/heads/feature", "refs/tags/v1"), refNames);

      // main's reflog holds three entries, one per commit, newest first.
      final List<IdChange> log = repo.getRefLog("refs/heads/main", true);
      assertEquals(3, log.size());
      assertEquals(head, log.get(0).getNewId().getName());
      // No merge or similar operation is in progress, so the working state is null.
      assertNull(repo.getWorkingState());
    }
  }

  @Test
  void backendsGiveTheSameAnswers() throws Exception {
    createRepository(dir);
    git(dir, "tag", "-a", "-m", "release", "v1", "HEAD~1");
    git(dir, "gc", "-q");
    // A conflicting change to a.txt on feature leaves the merge of main unfinished, so both
    // backends see a merge in progress.
    git(dir, "checkout", "-q", "feature");
    Files.writeString(dir.resolve("a.txt"), "conflict\n");
    git(dir, "commit", "-q", "-a", "-m", "on feature");
    git(dir, "merge", "main");

    // Both backends are opened on the same repository with the same settings; describe must give
    // identical text for them.
    try (Repository3 own = FileRepository2.openWithFilter(dir, null, ConfigScope2.DEFAULT, ReachabilityPolicy.DEFAULT);
         Repository3 jgit = JGitRepository.open3(dir, null, ConfigScope2.DEFAULT, ReachabilityPolicy.DEFAULT)) {
      assertEquals(RepoState.MERGING, own.getWorkingState());
      final List<ObjectKey> commits = Arrays.stream(git(dir, "rev-list", "--all").split("\n")).map(RepositoryCoreTest::key).toList();
      final String answers = describe(own, commits);
      // The diff lines from describe must include a.txt with two 40-digit hex ids.
      assertTrue(Pattern.compile("(?m)^a\\.txt [0-9a-f]{40} [0-9a-f]{40}$").matcher(answers).find(), "the walk reports the changed file");
      assertEquals(describe(jgit, commits), answers);
    }
  }

  @Test
  void lookupsFailAsCallersExpect() throws Exception {
    createRepository(dir);
    try (Repository3 repo = Repository3.open2(dir, null, ConfigScope2.DEFAULT)) {
      final ObjectKey head = repo.requireHead();
      final ObjectKey tree = repo.getObject(head).getTreeId();
      // A missing path and a directory both read as null, while requireFile throws RepoException
      // for the missing one.
      assertNull(Repository3.readFile(FilePathSpec.parse("none.txt"), tree, repo, AS_TEXT));
      assertNull(Repository3.readFile(FilePathSpec.parse("dir"), tree, repo, AS_TEXT), "a directory is no file");
      assertThrows(RepoException.class, () -> Repository3.requireFile(FilePathSpec.parse("none.txt"), tree, repo, AS_TEXT));
      // A tree asked for as a commit throws MissingObjectException2; an id with no object throws
      // ConfigException3.
      assertThrows(MissingObjectException2.class, () -> repo.getObject(tree));
      assertThrows(ConfigException3.class, () -> repo.getObject(key("0123456789012345678901234567890123456789")));
      // hasObject checks the kind when one is given and accepts any kind when it is null.
      assertFalse(repo.hasObject(key("0123456789012345678901234567890123456789"), null));
      assertTrue(repo.hasObject(tree, ObjectKind.tree));
      assertFalse(repo.hasObject(tree, ObjectKind.blob));
    }
    // A plain subdirectory of the work tree is rejected rather than opened as its enclosing
    // repository.
    assertThrows(RepoException.class, () -> Repository3.open2(dir.resolve("dir"), null, ConfigScope2.DEFAULT));
  }

  @Test
  void locatesBareRepositoriesAndLinkedWorktrees() throws Exception {
    createRepository(dir);
    final Path bare = dir.resolve("bare.git");
    git(dir, "clone", "-q", "--bare", ".", bare.toString());
    final Path worktree = dir.resolve("wt");
    git(dir, "worktree", "add", "-q", worktree.toString(), "feature");

    // A bare repository is opened by passing its directory as the second argument; its admin path
    // is that directory itself.
    try (Repository3 repo = Repository3.open2(null, bare, ConfigScope2.DEFAULT)) {
      assertTrue(repo.isBare2());
      assertEquals(bare, repo.getAdminPath());
      assertEquals(git(dir, "rev-parse", "main"), repo.requireHead().getName());
    }
    assertEquals(bare, Repository3.findGitDir(bare, ConfigScope2.DEFAULT));

    // In a linked worktree the common directory is the main .git and the admin path is
    // .git/worktrees/wt, while refs such as main come from the common directory.
    try (Repository3 repo = Repository3.open2(worktree, null, ConfigScope2.DEFAULT);
         Repository3 jgit = JGitRepository.open3(worktree, null, ConfigScope2.DEFAULT, ReachabilityPolicy.DEFAULT)) {
      assertEquals(worktree, repo.getWorkTreeDir());
      assertEquals(dir.resolve(".git"), repo.getCommonDir());
      assertEquals(dir.resolve(".git/worktrees/wt"), repo.getAdminPath());
      assertEquals(Ref2.of("refs/heads/feature"), repo.getIndex(true).first);
      assertEquals(jgit.getIndex(true), repo.getIndex(true));
      assertEquals(git(worktree, "rev-parse", "HEAD"), ((IdChange)repo.getRefLog("HEAD", false).get(0)).getNewId().getName());
      assertEquals(git(dir, "rev-parse", "main"), repo.getRef("refs/heads/main").getObjectId().getName());
    }
  }

  @Test
  void fetchesObjectsMissingInPartialClone() throws Exception {
    createRepository(dir);
    // The source must allow filters for the blob:none clone, and --no-checkout keeps the clone
    // from fetching any blob, so dir/b.txt is absent until read.
    git(dir, "config", "uploadpack.allowFilter", "true");
    final Path clone = dir.resolve("clone");
    git(dir, "clone", "-q", "--filter=blob:none", "--no-checkout", dir.toUri().toString(), clone.toString());

    try (Repository3 repo = Repository3.open2(clone, null, ConfigScope2.DEFAULT)) {
      final ObjectKey tree = repo.getObject(repo.requireHead()).getTreeId();
      // findTreeEntry gives the blob's id from the tree alone; hasObject is false until readFile
      // has fetched the blob.
      final ObjectKey blob = Preconditions.checkNotNull(repo.findTreeEntry(FilePathSpec.parse("dir/b.txt"), false, tree, false)).getHash();
      assertFalse(repo.hasObject(blob, null));
      assertEquals("b\n", Repository3.readFile(FilePathSpec.parse("dir/b.txt"), tree, repo, AS_TEXT));
      assertTrue(repo.hasObject(blob, ObjectKind.blob));
    }
  }

  /**
   * What a backend answers about every commit, file and ref of the repository.
   */
  private static String describe(Repository3 repo, List<ObjectKey> commits) throws Exception {
    final StringBuilder out = new StringBuilder();
    final Pair index = repo.getIndex(true);
    out.append("index ").append(index.first).append(' ').append(index.second).append('\n');
    // A TreeMap sorts the refs by name, so the text doesn't depend on listing order.
    final TreeMap<String, String> refs = new TreeMap<>();
    for (Object ref : repo.getRefs()) {
      refs.put(((RefInfo)ref).getName(), ((RefInfo)ref).getObjectId() + " " + ((RefInfo)ref).isSymbolic() + " " + ((RefInfo)ref).getTarget().getName());
    }
    out.append(refs).append('\n');
    for (IdChange change : (List<IdChange>)repo.getRefLog("HEAD", true)) {
      out.append(change).append('\n');
    }
    out.append(repo.listWorktrees(true)).append(' ').append(repo.getWorkingState()).append('\n');

    for (ObjectKey id : commits) {
      final Set<ObjectKey> matches = new HashSet<>();
      // Collects every commit matching the 7-character prefix of the id.
      repo.collectCommits(id.getName().substring(0, 7), matches);
      out.append(matches).append(' ').append(repo.hasObject(id, ObjectKind.commit)).append(' ').append(repo.peel(id)).append('\n');
      final CommitData commit = repo.getObject(id);
      out.append(id).append(' ').append(commit.getTreeId()).append(' ').append(commit.getParents()).append(' ')
        .append(commit.getAuthor().getIdent()).append(' ').append(commit.getMessage()).append(' ')
        .append(repo.getObjectInfo(id, false, true).getParents()).append('\n');
      final List<String> entries = new ArrayList<>();
      // Walks the whole tree, descending into each subtree; the entries are sorted afterwards so
      // walk order doesn't matter.
      repo.openObject(commit.getTreeId()).walk(new TreeVisitor() {
        @Override
        public boolean shouldDescend(ObjectKey treeId, FilePathSpec path) {
          return true;
        }

        @Override
        public void visitEntry(ObjectKey entryId, FilePathSpec path, FileMode2 mode) {
          entries.add(path.getPath() + " " + entryId + " " + mode);
        }
      }, new CommitCollector());
      entries.sort(null);
      out.append(entries).append('\n');
      for (ObjectKey parent : commit.getParents()) {
        // For each parent, the changed paths with their old and new ids; the merge commit on
        // feature gets one block per parent.
        final TreeCursor diff = repo.getLog(true, repo.getObject(parent).getTreeId(), commit.getTreeId());
        while (diff.moveNext()) {
          out.append(diff.getPath()).append(' ').append(diff.getObjectIdAt(0)).append(' ').append(diff.getObjectIdAt(1)).append('\n');
        }
      }
      // A file, a file in a subdirectory and a directory: the entry and the content of each, with
      // null where there is none.
      for (String path : List.of("a.txt", "dir/b.txt", "dir")) {
        final EntryRecord entry = repo.findTreeEntry(FilePathSpec.parse(path), false, commit.getTreeId(), true);
        out.append(path).append(' ').append(entry != null ? entry.getPath().getPath() + " " + entry.getHash() + " " + entry.getMode() : null)
          .append(' ').append(Repository3.readFile(FilePathSpec.parse(path), commit.getTreeId(), repo, AS_TEXT)).append('\n');
      }
    }
    return out.toString();
  }

  /**
   * A repository with two commits on main (the second changes a.txt) and a branch feature at the first one.
   */
  static void createRepository(Path dir) throws Exception {
    git(dir, "init", "-q", "-b", "main");
    final StringBuilder lines = new StringBuilder();
    for (int i = 0; i < 200; i++) {
      lines.append("line ").append(i).append('\n');
    }
    Files.writeString(dir.resolve("a.txt"), lines);
    Files.createDirectories(dir.resolve("dir"));
    Files.writeString(dir.resolve("dir/b.txt"), "b\n");
    git(dir, "add", ".");
    git(dir, "commit", "-q", "-m", "first");
    // feature stays at the first commit.
    git(dir, "branch", "feature");
    Files.writeString(dir.resolve("a.txt"), lines.toString().replace("line 100\n", "changed\n"));
    git(dir, "commit", "-q", "-a", "-m", "second");
  }

  static String git(Path dir, String... args) throws IOException, InterruptedException {
    // Uses the ISOLATED environment for every call, as RefDirectoryTest does through this helper.
    return GitTestSupport.git(GitTestSupport.ISOLATED, dir, args);
  }

  private static ObjectKey key(String hex) {
    return ObjectKeyFactory.parse(hex);
  }
}
