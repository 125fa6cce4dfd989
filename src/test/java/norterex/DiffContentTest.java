/*
 * Commits four files, changes each of them in the work tree, and diffs HEAD's version against the
 * work tree through DiffContentBuilder. Each file exercises one part of the result: a.txt gives
 * line hunks, b.txt line endings and mode, c.up a textconv driver, and d.dat an lfs filter whose
 * content is not a pointer. diff() builds a FileDiff for one path, lets the builder compute it,
 * and reads the diffed content back from the shared ContentCache.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static norterex.GitTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffContentTest {

  @TempDir
  Path dir;

  @Test
  void changesViewComparesHeadWithTheWorkTree() throws Exception {
    git(dir, "init", "-q");
    // The textconv runs sed to turn a, b, c and d into capitals, so c.up is compared as ABC
    // against ABD.
    git(dir, "config", "diff.upper.textconv", "sed y/abcd/ABCD/");
    // d.dat is routed through the lfs filter, but its content is plain text, not a pointer.
    write(dir, ".gitattributes", "*.up diff=upper\n*.dat filter=lfs -text\n");
    write(dir, "a.txt", "one\ntwo\nthree\n");
    write(dir, "b.txt", "x\ny\n");
    write(dir, "c.up", "abc\n");
    write(dir, "d.dat", "no pointer\n");
    git(dir, "add", ".");
    git(dir, "-c", "user.name=T", "-c", "user.email=t@example.org", "commit", "-qm", "first");
    write(dir, "a.txt", "one\n2\nthree\nfour\n");
    // b.txt keeps the same lines but switches to CRLF and becomes executable. The result is
    // therefore not identical, yet it has no line hunks.
    write(dir, "b.txt", "x\r\ny\r\n");
    // Asserted, because on a file system without an executable bit the mode message would not
    // appear.
    assertTrue(dir.resolve("b.txt").toFile().setExecutable(true));
    write(dir, "c.up", "abd\n");
    write(dir, "d.dat", "still no pointer\n");

    final Executor direct = Runnable::run;
    final Repository project = new Repository(new CommandContext(dir, new ProcessContext() {}),
      new ForwardingCommandRunner(new ProcessCommand(Path.of("git"), direct, ProcessMode.DEFAULT, CommandAction.NO_OP)),
      new StoreOptions(ConfigScope2.DEFAULT));
    final OperationContext operation = new OperationContext(project);
    final TreeLookup lookup = new TreeLookup(project.getRepository());
    final List<ContentPath> paths = List.of("a.txt", "b.txt", "c.up", "d.dat").stream()
      .map(name -> ContentPath.of(FilePathSpec.parse(name))).toList();
    final ContentCache cache = new ContentCache();
    final DiffContentBuilder builder = new DiffContentBuilder(paths, new DiffContentSettings(1 << 20), cache, new EncoderSet());

    final GitDiffedContent a = diff(builder, cache, lookup, operation, "a.txt");
    assertEquals("1,1>1,1 3,0>3,1", a.getHunks().stream()
      .map(h -> h.beginA() + "," + h.totalA() + ">" + h.beginB() + "," + h.totalB()).collect(Collectors.joining(" ")));
    final GitDiffResult aResult = (GitDiffResult)a.getDiffResult();
    assertEquals("LF", aResult.eolMessage);
    assertNull(aResult.modeMessage);
    assertNull(aResult.lfsMessage);
    assertEquals(FilePathSpec.parse("a.txt"), builder.getPointerInfo(a).getFilePath());

    final GitDiffedContent b = diff(builder, cache, lookup, operation, "b.txt");
    final GitDiffResult bResult = (GitDiffResult)b.getDiffResult();
    assertEquals("LF vs. CRLF", bResult.eolMessage);
    assertEquals("Executable - expected Regular", bResult.modeMessage);
    assertFalse(bResult.identical);
    assertTrue(b.getHunks().isEmpty());

    final GitDiffResult c = (GitDiffResult)diff(builder, cache, lookup, operation, "c.up").getDiffResult();
    assertEquals(List.of("ABC\n"), c.leftLines.getLines());
    assertEquals(List.of("ABD\n"), c.rightLines.getLines());

    final GitDiffResult d = (GitDiffResult)diff(builder, cache, lookup, operation, "d.dat").getDiffResult();
    assertEquals("should be LFS Object", d.lfsMessage);
  }

  private GitDiffedContent diff(DiffContentBuilder builder, ContentCache cache, TreeLookup lookup, OperationContext operation,
                                String name) throws Exception {
    final FilePathSpec path = FilePathSpec.parse(name);
    // The left side is the file's content in HEAD's tree and the right side is a stream over the
    // work tree file.
    final FileDiff diff = new FileDiff(lookup.getContent(path, TreeRef.REF), StreamSource.of(dir.resolve(name)), false, false, true,
                                       false, TreeRef.REF, lookup);
    // computeDiff must report success, and it stores its result in the cache under the file's
    // ContentPath, which is read back here.
    assertTrue(builder.computeDiff(diff, new RepoPathPair(GitDirectory.of(dir), path), new DiffSettings(), null, LineListener.NONE,
                                   operation, new CommandContext(dir, new ProcessContext() {}), true));
    return (GitDiffedContent)cache.get(ContentPath.of(path));
  }
}
