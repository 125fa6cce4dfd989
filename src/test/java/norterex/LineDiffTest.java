/*
 * Checks LineDiff's hunks against git diff --no-index -U0 run on the same two texts written to
 * files, and checks that a cancellation check which throws stops the diff. The cases cover empty
 * texts, insert-only and delete-only changes, identical texts, a missing final newline and CRLF
 * line endings; fixed expected headers pin a few of the results.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LineDiffTest {

  @TempDir
  Path dir;

  @Test
  void hunksAreThoseOfGitDiff() throws Exception {
    final String base = "package demo;\n\nclass A {\n  int a;\n  int b;\n\n  void run() {\n    a = 1;\n    b = 2;\n  }\n}\n";
    final String changed = "package demo;\n\nimport x.Y;\n\nclass A {\n  int a;\n\n  void run() {\n    a = 3;\n    b = 2;\n    log();\n  }\n}\n";
    final String[][] cases = {
      {base, changed},
      {"a\n\nc\n\n", "a\n\nb\n\nc\n\n"},
      {"", ""},
      {"", "a\nb\n"},
      {"a\nb\n", ""},
      {"a\nb\nc\n", "a\nb\nc\n"},
      {"a\nb\nc\nd\n", "x\nb\nc\ny\n"},
      {"a\nb\nc", "a\nb\nc\n"},
      {"a\r\nb\r\nc\r\n", "a\nb\nc\n"},
      {"a\r\nb\r\nc\r\n", "a\r\nB\nc\r\n"},
    };
    for (String[] texts : cases) {
      assertEquals(gitHunks(texts[0], texts[1]), hunks(texts[0], texts[1]), texts[0] + " -> " + texts[1]);
    }
    // Identical texts give no hunks, adding only a final newline changes the last line, and CRLF
    // lines differ from LF lines on every line.
    assertEquals("", hunks("a\nb\nc\n", "a\nb\nc\n"));
    assertEquals("@@ -3 +3 @@\n", hunks("a\nb\nc", "a\nb\nc\n"));
    assertEquals("@@ -1,3 +1,3 @@\n", hunks("a\r\nb\r\nc\r\n", "a\nb\nc\n"));
    assertEquals("@@ -2,0 +3,2 @@\n@@ -5 +6,0 @@\n@@ -8 +9 @@\n@@ -9,0 +11 @@\n", hunks(base, changed));
    assertEquals("@@ -2,0 +3,2 @@\n", hunks("a\n\nc\n\n", "a\n\nb\n\nc\n\n"));
  }

  @Test
  void cancellationStopsTheDiff() {
    // With the five lines reversed, the diff calls the check more than three times, and the fourth
    // call throws.
    final List<String> a = LineDiff.splitLines("a\nb\nc\nd\ne\n");
    final List<String> b = LineDiff.splitLines("e\nd\nc\nb\na\n");
    final int[] calls = {0};
    final CancellationCheck check = () -> {
      if (++calls[0] > 3) {
        throw new OperationCancelledException();
      }
    };
    assertThrows(OperationCancelledException.class, () -> LineDiff.diff(a, b, check));
  }

  /**
   * Writes each hunk's header the way git does, from the hunk's zero-based begin and its count.
   */
  private static String hunks(String a, String b) throws OperationCancelledException {
    final StringBuilder out = new StringBuilder();
    for (Hunk hunk : LineDiff.diff(LineDiff.splitLines(a), LineDiff.splitLines(b), CancellationCheck.NONE)) {
      out.append("@@ -").append(range(hunk.beginA(), hunk.totalA()))
        .append(" +").append(range(hunk.beginB(), hunk.totalB())).append(" @@\n");
    }
    return out.toString();
  }

  /**
   * git leaves out a count of 1, and an empty range names the line before it, which is the
   * zero-based begin itself. For example, begin 2 and total 0 give "2,0"; begin 4 and total 1 give
   * "5".
   */
  private static String range(int begin, int total) {
    return (total == 0 ? begin : begin + 1) + (total == 1 ? "" : "," + total);
  }

  private String gitHunks(String a, String b) throws IOException, InterruptedException {
    Files.writeString(dir.resolve("a"), a, StandardCharsets.UTF_8);
    Files.writeString(dir.resolve("b"), b, StandardCharsets.UTF_8);
    // core.autocrlf=false stops line-ending conversion, --no-index compares two plain files, and
    // -U0 drops context lines so the headers line up with LineDiff's hunks.
    final Process git = new ProcessBuilder("git", "-c", "core.autocrlf=false", "diff", "--no-index", "--no-color", "-U0", "a", "b")
      .directory(dir.toFile()).redirectErrorStream(true).start();
    final String output = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // Output is read in full before waitFor, so git cannot block on a full pipe; the exit code is
    // not checked.
    git.waitFor();
    // Keeps only the "@@ -a +b @@" part of each header and cuts off any function context after it.
    return output.lines().filter(line -> line.startsWith("@@"))
      .map(line -> line.substring(0, line.indexOf(" @@") + 3) + "\n").collect(Collectors.joining());
  }
}
