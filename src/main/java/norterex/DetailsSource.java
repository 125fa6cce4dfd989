package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A panel that shows a commit.
 */
public interface DetailsSource {
  @Nullable
  CommitInfo getSelectedCommit();
}
