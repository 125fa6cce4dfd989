/*
 * Checks RefDirectory, which reads refs straight from a .git directory, against what git reports.
 * It covers scanning loose and packed refs together, resolving symbolic refs and HEAD, reading
 * reflogs, and skipping refs whose files hold no id or point at a missing target. Each test builds
 * its repository with RepositoryCoreTest.createRepository and uses the reader in
 * try-with-resources.
 */
package norterex;

import static norterex.RepositoryCoreTest.git;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefDirectoryTest {

  @TempDir
  Path dir;

  @Test
  void scansLooseAndPackedRefs() throws Exception {
    RepositoryCoreTest.createRepository(dir);
    // An annotated tag on the first commit, then pack-refs moves every ref into packed-refs. The
    // next commit writes main again as a loose file, so main exists in both places with different
    // ids.
    git(dir, "tag", "-a", "-m", "release", "v1", "HEAD~1");
    git(dir, "pack-refs", "--all");
    final String packedMain = git(dir, "rev-parse", "main");
    Files.writeString(dir.resolve("c.txt"), "c\n");
    git(dir, "add", "c.txt");
    git(dir, "commit", "-m", "third");
    // alias is a symbolic ref whose target is main, so it resolves to main's new id.
    git(dir, "symbolic-ref", "refs/heads/alias", "refs/heads/main");
    final String main = git(dir, "rev-parse", "main");
    assertNotEquals(packedMain, main);

    final Path gitDir = dir.resolve(".git");
    try (RefDirectory refs = new RefDirectory(gitDir, gitDir)) {
      final RefScanResult scan = refs.scanAll();
      final Map<String, GitRef> byName = ((List<GitRef>)scan.refs).stream().collect(Collectors.toMap(GitRef::getName, ref -> ref));
      assertEquals(main, byName.get("refs/heads/main").getObjectId().getName(), "the loose ref wins over the packed one");
      assertEquals(git(dir, "rev-parse", "feature"), byName.get("refs/heads/feature").getObjectId().getName());
      assertEquals(git(dir, "rev-parse", "v1"), byName.get("refs/tags/v1").getObjectId().getName());
      // A tag ref's object id is the tag object itself; its peeled id is the commit the tag points
      // at.
      assertEquals(git(dir, "rev-parse", "v1^{commit}"), byName.get("refs/tags/v1").getPeeledId().getName());
      assertTrue(byName.get("refs/heads/alias").isSymbolic());
      assertEquals(main, byName.get("refs/heads/alias").getObjectId().getName());
      assertEquals(main, byName.get("HEAD").getObjectId().getName());

      final GitRef head = refs.findRef("HEAD");
      assertTrue(head.isSymbolic());
      assertEquals("refs/heads/main", head.getTarget().getName());
      assertEquals(main, head.getObjectId().getName());
      // For a symbolic HEAD, findObjectId answers with the target ref; for a detached HEAD it
      // gives null, as the second test shows.
      assertEquals(Ref2.of("refs/heads/main"), refs.findObjectId("HEAD"));
      assertEquals(git(dir, "rev-parse", "feature"), refs.findRef("refs/heads/feature").getObjectId().getName());
      assertNull(refs.findRef("refs/heads/none"));

      // readReflog's flag decides whether times are read. With true the newest entry has a
      // positive time; with false the first entry's time is -1. A ref without a log gives null.
      final List<IdChange> headLog = (List<IdChange>)refs.readReflog("HEAD", true).first;
      assertEquals(main, headLog.get(0).getNewId().getName(), "newest entry first");
      assertEquals("commit: third", headLog.get(0).getComment());
      assertTrue(headLog.get(0).getTime() > 0);
      assertEquals(-1L, ((List<IdChange>)refs.readReflog("refs/heads/main", false).first).get(0).getTime());
      assertNull(refs.readReflog("refs/heads/none", true));
    }
  }

  @Test
  void detachedHeadAndBrokenRefs() throws Exception {
    RepositoryCoreTest.createRepository(dir);
    git(dir, "checkout", "--detach", "HEAD~1");
    // One ref file whose text is no object id, and one symbolic ref to a branch that doesn't
    // exist.
    Files.writeString(dir.resolve(".git/refs/heads/broken"), "no id\n");
    Files.writeString(dir.resolve(".git/refs/heads/dangling"), "ref: refs/heads/nothing\n");

    final Path gitDir = dir.resolve(".git");
    try (RefDirectory refs = new RefDirectory(gitDir, gitDir)) {
      final GitRef head = refs.findRef("HEAD");
      assertFalse(head.isSymbolic());
      // A non-symbolic ref is its own target.
      assertSame(head, head.getTarget());
      assertEquals(git(dir, "rev-parse", "HEAD"), head.getObjectId().getName());
      assertNull(refs.findObjectId("HEAD"));

      final RefScanResult scan = refs.scanAll();
      // The scan leaves both unreadable refs out instead of failing, and findRef gives null for
      // the dangling one.
      assertTrue(((List<GitRef>)scan.refs).stream().noneMatch(ref -> ref.getName().endsWith("broken") || ref.getName().endsWith("dangling")));
      assertNull(refs.findRef("refs/heads/dangling"));
    }
  }
}
