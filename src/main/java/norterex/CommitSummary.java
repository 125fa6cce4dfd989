/*
 * Records a commit's id, its tree id and its parent ids.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitSummary {

  @NotNull
  private final ObjectKey id;
  @NotNull
  private final ObjectKey treeId;
  /**
   * Parents are in the order the caller gives; a root commit has none, and a merge has two or
   * more.
   */
  @NotNull
  private final List<ObjectKey> parents;

  public CommitSummary(@NotNull ObjectKey id, @NotNull ObjectKey treeId, long commitTime, @NotNull List<ObjectKey> parents, @Nullable String subject) {
    this.id = id;
    this.treeId = treeId;
    this.parents = parents;
  }

  @NotNull
  public ObjectKey getId() {
    return id;
  }

  @NotNull
  public ObjectKey getTreeId() {
    return treeId;
  }

  @NotNull
  public List<ObjectKey> getParents() {
    return parents;
  }
}
