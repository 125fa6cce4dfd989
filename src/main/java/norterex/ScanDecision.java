/*
 * Immutable value that holds a directory's index path, its work-tree path and the decision kind
 * reached for it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A directory found by a scan and what was decided about it.
 */
public final class ScanDecision {
  @NotNull
  private final FilePathSpec indexPath;
  @NotNull
  private final FilePathSpec path;
  @NotNull
  private final DecisionKind kind;

  /**
   * All three values are stored as passed, and nothing here checks how the index path relates to
   * the path.
   */
  public ScanDecision(@NotNull FilePathSpec indexPath, @NotNull FilePathSpec path, @NotNull DecisionKind kind) {
    this.indexPath = indexPath;
    this.path = path;
    this.kind = kind;
  }

  @NotNull
  public FilePathSpec getIndexPath() {
    return indexPath;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @NotNull
  public DecisionKind getKind() {
    return kind;
  }
}
