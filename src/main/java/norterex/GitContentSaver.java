package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the edited left or right side of a file of a Git repository back.
 */
final class GitContentSaver implements ContentSaver {

  GitContentSaver(@NotNull DiffContentBuilder builder, @NotNull GitDiffedContent content, boolean right) {
  }
}
