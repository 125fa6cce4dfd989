/*
 * Checks `GitIgnoreRules` against `git check-ignore` in a temporary repository. Rules come from a
 * root `.gitignore`, a nested `sub/.gitignore`, `.git/info/exclude` and a global excludes file.
 * Git is asked which of a fixed list of files and directories are ignored, and that set must equal
 * the paths the rules match once the directories `ROOT`, `sub` and `sub/data` are pushed. The
 * comparison runs with `core.ignorecase` off and on. A second test checks that sparse-checkout
 * patterns select visible paths.
 */
package norterex;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IgnoreRulesTest {

  /**
   * Created as empty files; the names exercise negation, anchoring, `**`, an escaped `#`, an
   * escaped trailing space, character classes and case differences against the rules written
   * below.
   */
  private static final List<String> FILES = List.of("a.log", "keep.log", "sub/keep.log", "build/x.o", "build/keep.o",
      "y/build", "top.txt", "x/top.txt", "doc/a/b/c.pdf", "doc/c.pdf", "doc/a.txt", "a/tmp/f", "tmp", "Secret1",
      "secret2", "#hash", "trailing ", "trailing", "sub/a.txt", "sub/important.txt", "sub/data/f", "sub/x/data",
      "f.bak", "f.swp", "plain.c", "[ab].c", "a.c", "Q.c");
  /**
   * Queried as directories; each one exists because some entry of FILES lies beneath it.
   */
  private static final List<String> DIRS = List.of("build", "a/tmp", "sub/data", "doc/a", "doc/a/b");

  @TempDir
  Path root;

  @Test
  void rulesFromAllSourcesAnswerAsGitCheckIgnoreWithAndWithoutIgnoreCase() throws Exception {
    compareWithGit(false);
    // Same directory again: `git init` reinitializes and every rule file is rewritten, so only
    // `core.ignorecase` differs between the passes.
    compareWithGit(true);
  }

  @Test
  void sparseCheckoutRulesSelectVisiblePaths() throws Exception {
    git(root, "init", "-q", ".");
    // Include every top-level entry, exclude every top-level directory, then re-include `/sub/`:
    // `README` and `sub/deep/file` stay visible, `other/file` does not.
    Files.writeString(root.resolve(".git/info/sparse-checkout"), "/*\n!/*/\n/sub/\n");
    // With the third argument false, no rules object is expected even though the sparse-checkout
    // file exists.
    assertNull(GitIgnoreRules.createSparse(root, root.resolve(".git"), false, false));
    GitIgnoreRules sparse = GitIgnoreRules.createSparse(root, root.resolve(".git"), true, false);
    assertTrue(sparse.matches(FilePathSpec.parse("README"), false));
    assertTrue(sparse.matches(FilePathSpec.parse("sub/deep/file"), false));
    assertFalse(sparse.matches(FilePathSpec.parse("other/file"), false));
    sparse.finish();
  }

  private void compareWithGit(boolean ignoreCase) throws Exception {
    git(root, "init", "-q", ".");
    git(root, "config", "core.ignorecase", String.valueOf(ignoreCase));
    // `?.C` matches `Q.c` only when case is ignored; `\#hash` and `trailing\ ` keep a leading `#`
    // and a trailing space literal, and `\[ab\].c` matches the file literally named `[ab].c`.
    Files.writeString(root.resolve(".gitignore"), "*.log\n!keep.log\nbuild/\n!build/keep.o\n/top.txt\n"
        + "doc/**/*.pdf\n**/tmp\nsecret*\n\\#hash\ntrailing\\ \n# comment\n\n[ab].c\n\\[ab\\].c\n?.C\n[z-a]x\n");
    Files.createDirectories(root.resolve("sub"));
    Files.writeString(root.resolve("sub/.gitignore"), "*.txt\n!important.txt\ndata/\n");
    Files.writeString(root.resolve(".git/info/exclude"), "*.bak\n");
    Path global = root.resolve(".git/global-ignore");
    Files.writeString(global, "*.swp\n");
    for (String file : FILES) {
      Files.createDirectories(root.resolve(file).getParent());
      Files.writeString(root.resolve(file), "");
    }

    // `--no-index` lets git judge paths regardless of the index; the output lists one ignored path
    // per line.
    List<String> args = new ArrayList<>(List.of("-c", "core.excludesFile=" + global, "check-ignore", "--no-index"));
    args.addAll(FILES);
    args.addAll(DIRS);
    Set<String> expected = new HashSet<>(git(root, args.toArray(String[]::new)).lines().toList());

    GitIgnoreRules rules = GitIgnoreRules.create(root, root.resolve(".git"), global, ignoreCase);
    // Pushes go parent before child, and the pops below undo them in reverse order.
    rules.push(FilePathSpec.ROOT, true);
    rules.push(FilePathSpec.parse("sub"), true);
    rules.push(FilePathSpec.parse("sub/data"), true);
    Set<String> actual = new HashSet<>();
    for (String path : FILES) {
      if (rules.matches(FilePathSpec.parse(path), false)) {
        actual.add(path);
      }
    }
    for (String path : DIRS) {
      if (rules.matches(FilePathSpec.parse(path), true)) {
        actual.add(path);
      }
    }
    assertEquals(new TreeSet<>(expected), new TreeSet<>(actual));
    // `Secret1` is caught by `secret*` only when case is ignored.
    assertEquals(ignoreCase, actual.contains("Secret1"));
    // The parent directory `build/` is excluded, so `!build/keep.o` cannot re-include the file, as
    // in git.
    assertTrue(actual.contains("build/keep.o"));
    rules.pop(FilePathSpec.parse("sub/data"));
    rules.pop(FilePathSpec.parse("sub"));
    rules.pop(FilePathSpec.ROOT);
    rules.finish();
  }
}
