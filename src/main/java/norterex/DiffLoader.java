package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commit's diff against a parent, as the git executable writes it.
 */
final class DiffLoader {

  private static final String EMPTY_TREE = "4b825dc642cb6eb9a060e54bf8d69288fbee4904";

  private final PathGitCommand git;

  DiffLoader(@NotNull PathGitCommand git) {
    this.git = git;
  }

  /**
   * @param parent null for the diff against the empty tree
   * @param max    the most bytes read
   * @throws DiffTooLargeException if the diff is longer
   */
  @NotNull
  byte[] loadDiff(@NotNull ObjectKey commit, @Nullable ObjectKey parent, int max) throws DiffTooLargeException, RepoException {
    final ByteArrayOutputStream diff = new ByteArrayOutputStream();
    final ByteArrayOutputStream error = new ByteArrayOutputStream();
    final ProcessStreams streams = new ProcessStreams(null, new LimitedOutputStream(diff, max), new LimitedOutputStream(error, 65536));
    final ProcessContext2 command = ProcessContext2.of("diff", "--no-color", "--no-ext-diff", parent != null ? parent.getName() : EMPTY_TREE, commit.getName());
    if (git.run(command, streams, null, ProgressMonitor2.NONE) != 0) {
      throw new RepoException("git diff failed", error.toString(StandardCharsets.UTF_8));
    }
    if (streams.output.isExceeded()) {
      throw new DiffTooLargeException("The diff of " + commit.getName() + " is longer than " + max + " bytes.");
    }
    return diff.toByteArray();
  }
}
