package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A file of a Git repository with the hunks in which its sides differ.
 */
final class GitDiffedContent implements DiffedContent {

  private final GitDiffResult result;
  private final List<Hunk> hunks;

  GitDiffedContent(@NotNull GitDiffResult result, @NotNull List<Hunk> hunks) {
    this.result = result;
    this.hunks = hunks;
  }

  @Override
  @NotNull
  public ContentPath getPath() {
    return ContentPath.of(result.path);
  }

  @NotNull
  Object getDiffResult() {
    return result;
  }

  @NotNull
  List<Hunk> getHunks() {
    return hunks;
  }

  @Override
  public String toString() {
    return result.path + " in " + result.repository.getPath();
  }
}
