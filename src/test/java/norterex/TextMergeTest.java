/*
 * Checks the three-way line merge in MergeResult against git merge-file, over a list of cases and
 * under every MergeOptions value. The comparison covers both the merged text and the conflict
 * count. One merge is also checked against a fixed expected text. A second test has TextMerger
 * read three ISO-8859-1 files through the repository's gui.encoding.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TextMergeTest {

  @TempDir
  Path dir;

  @Test
  void mergesLikeGitMergeFile() throws Exception {
    // Ours changes line one and line six, and theirs changes line six and appends a line. Line one
    // and the appended line merge cleanly, and line six gives the one conflict.
    final String base = "one\ntwo\nthree\nfour\nfive\nsix\nseven\n";
    final String ours = "ONE\ntwo\nthree\nfour\nfive\nSIX\nseven\n";
    final String theirs = "one\ntwo\nthree\nfour\nfive\nsix!\nseven\neight\n";
    final MergeResult result = merge(base, ours, theirs, MergeOptions.CONFLICT);
    assertEquals("ONE\ntwo\nthree\nfour\nfive\n<<<<<<< ours\nSIX\n=======\nsix!\n>>>>>>> theirs\nseven\neight\n", result.getText());
    assertEquals(1, result.getConflicts());
    // The cases cover identical edits on both sides, edits on adjacent lines, edits two lines
    // apart, an insertion with a shared start and end, texts without a final newline, CRLF lines
    // and an empty base.
    final String[][] cases = {
      {base, ours, theirs},
      {"a\nb\nc\n", "a\nB\nc\n", "a\nB\nc\n"},
      {"a\nb\nc\nd\n", "a\nB\nc\nd\n", "a\nb\nC\nd\n"},
      {"a\nb\nc\nd\n", "a\nB\nc\nd\n", "a\nb\nc\nD\n"},
      {"a\nb\n", "a\nx\ny\nz\n", "a\nx\nq\nz\n"},
      {"a\nb\nc", "a\nb\nX", "a\nb\nY"},
      {"a\r\nb\r\nc\r\n", "a\r\nX\r\nc\r\n", "a\r\nY\r\nc\r\n"},
      {"", "new\n", "other\n"},
    };
    for (String[] texts : cases) {
      for (MergeOptions options : MergeOptions.values()) {
        assertSameAsGit(texts[0], texts[1], texts[2], options);
      }
    }
    assertEquals(0, merge("a\nb\nc\n", "a\nB\nc\n", "a\nB\nc\n", MergeOptions.CONFLICT).getConflicts());
    // Changes to adjacent lines b and c count as one conflict, while identical changes count as
    // none.
    assertEquals(1, merge("a\nb\nc\nd\n", "a\nB\nc\nd\n", "a\nb\nC\nd\n", MergeOptions.CONFLICT).getConflicts());
    // Without a final newline in any input, a newline is still added after each conflicting side
    // inside the markers.
    assertEquals("a\nb\n<<<<<<< ours\nX\n=======\nY\n>>>>>>> theirs\n", merge("a\nb\nc", "a\nb\nX", "a\nb\nY", MergeOptions.CONFLICT).getText());
  }

  @Test
  void textMergerReadsTheVersionsInTheRepositoryEncoding() throws Exception {
    git(dir, "init", "-q");
    git(dir, "config", "gui.encoding", "ISO-8859-1");
    Files.writeString(dir.resolve("base"), "a\nb\u00e4\nc\n", StandardCharsets.ISO_8859_1);
    Files.writeString(dir.resolve("ours"), "A\nb\u00e4\nc\n", StandardCharsets.ISO_8859_1);
    Files.writeString(dir.resolve("theirs"), "B\nb\u00e4\nc\n", StandardCharsets.ISO_8859_1);
    final TextMerger merger = new TextMerger() {};
    final RepoContext file = new RepoPathPair(GitDirectory.of(dir), FilePathSpec.parse("f"));
    final TextFileSupport support = merger.createTextFileSupport(file, true);
    // The same support object decodes base, ours and theirs, so the ISO-8859-1 character comes out
    // intact.
    final MergeResult result = merger.merge(file, "f", dir.resolve("base"), dir.resolve("ours"), dir.resolve("theirs"),
                                            support, support, support, null, MergeOptions.CONFLICT);
    assertEquals("<<<<<<< ours\nA\n=======\nB\n>>>>>>> theirs\nb\u00e4\nc\n", result.getText());
  }

  private static MergeResult merge(String base, String ours, String theirs, MergeOptions options) throws Exception {
    // Labels ours and theirs appear in the conflict markers, and the merge can't be cancelled.
    return MergeResult.merge(LineDiff.splitLines(base), LineDiff.splitLines(ours), LineDiff.splitLines(theirs),
                             new MergeSettings("ours", "theirs"), options, CancellationCheck.NONE);
  }

  private void assertSameAsGit(String base, String ours, String theirs, MergeOptions options) throws Exception {
    Files.writeString(dir.resolve("base"), base, StandardCharsets.UTF_8);
    Files.writeString(dir.resolve("ours"), ours, StandardCharsets.UTF_8);
    Files.writeString(dir.resolve("theirs"), theirs, StandardCharsets.UTF_8);
    // The -L labels follow merge-file's order of ours, base, theirs, matching the markers of the
    // merge helper.
    final List<String> command = new ArrayList<>(List.of("git", "merge-file", "-p", "-L", "ours", "-L", "base", "-L", "theirs"));
    if (options != MergeOptions.CONFLICT) {
      // Any option other than CONFLICT is passed as its lower-case name, for example --ours.
      command.add("--" + options.name().toLowerCase());
    }
    command.addAll(List.of("ours", "base", "theirs"));
    final Process git = new ProcessBuilder(command).directory(dir.toFile()).start();
    // All output is read before waitFor, so git can't block on a full pipe.
    final String expected = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // git merge-file exits with the number of conflicts, which the helper's count must match.
    final int conflicts = git.waitFor();

    final MergeResult result = merge(base, ours, theirs, options);
    assertEquals(expected, result.getText(), () -> options + ": " + base + "|" + ours + "|" + theirs);
    assertEquals(conflicts, result.getConflicts());
  }
}
