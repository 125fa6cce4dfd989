package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the edited left or right side of a file of a Git repository back.
 */
final class GitContentSaver implements ContentSaver {

  private final DiffContentBuilder builder;
  private final GitDiffedContent content;
  private final boolean right;

  GitContentSaver(@NotNull DiffContentBuilder builder, @NotNull GitDiffedContent content, boolean right) {
    this.builder = builder;
    this.content = content;
    this.right = right;
  }
}
