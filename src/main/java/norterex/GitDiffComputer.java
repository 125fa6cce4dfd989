/*
 * Turns a GitDiffResult into GitDiffedContent by diffing the lines of its two sides. The forPatch
 * flag, fixed at construction, decides whether line separators take part in the comparison.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Compares the lines of a {@link GitDiffResult}: exactly for a patch, without their line separators for the changes view
 * (whose EOL message tells about those).
 */
final class GitDiffComputer implements DiffComputer {

  private final boolean forPatch;

  GitDiffComputer(boolean forPatch, @NotNull DiffContentBuilder builder, int innerChangesRecalcLimit) {
    this.forPatch = forPatch;
  }

  @Override
  @NotNull
  public DiffedContent compute(@NotNull Object result, @NotNull LineListener watchdog) throws ProcessException {
    final GitDiffResult diff = (GitDiffResult)result;
    // Identical sides, or sides that are not both text, skip the diff and yield content with no
    // hunks.
    if (diff.identical || !diff.bothTexts) {
      return new GitDiffedContent(diff, List.of());
    }
    final List<String> left = diff.leftLines.getLines();
    final List<String> right = diff.rightLines.getLines();
    try {
      return new GitDiffedContent(diff, LineDiff.diff(forPatch ? left : AbstractDiffContentBuilder.withoutSeparators(left),
                                                      forPatch ? right : AbstractDiffContentBuilder.withoutSeparators(right), () -> {
        // LineDiff calls back into this check. Once the watchdog reports a stop, the thrown
        // OperationCancelledException ends the diff and is turned into a ProcessException that
        // names the path.
        if (watchdog.isStopped()) {
          throw new OperationCancelledException();
        }
      }));
    }
    catch (OperationCancelledException e) {
      throw new ProcessException("Comparing " + diff.path + " stopped");
    }
  }
}
