/*
 * Pairs a commit id with a file path, so that a path names one entry within that commit's tree.
 * Both parts are fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A path in the tree of a commit.
 */
final class CommitPath {

  @NotNull
  private final ObjectKey commitId;
  @NotNull
  private final FilePathSpec path;

  CommitPath(@NotNull ObjectKey commitId, @NotNull FilePathSpec path) {
    this.commitId = commitId;
    this.path = path;
  }

  @NotNull
  ObjectKey getCommitId() {
    return commitId;
  }

  @NotNull
  FilePathSpec getPath() {
    return path;
  }
}
