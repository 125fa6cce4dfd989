package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The refs of a repository window's repository, among them its fetched pull requests.
 */
public interface CommitProvider {

  /**
   * The refs the window's graph was built from.
   */
  CommitProvider GRAPH = layout -> layout.getRefs().getIndex();

  @NotNull
  ObjectIndex getCommit(@NotNull GraphLayout layout);
}
