/*
 * An immutable value for one stage of an index entry: object id, file mode, the skip-worktree and
 * assume-valid flags, and the size and timestamps in nanoseconds. The id and mode are exposed
 * through public getters; the remaining values are package-visible final fields.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One stage of an index entry as stored in <code>.git/index</code>.
 */
public final class IndexStage {
  @NotNull
  private final ObjectKey objectId;
  @NotNull
  private final FileMode2 fileMode;
  final boolean skipWorktree;
  final boolean assumeValid;
  final long size;
  final long modifiedNanos;
  final long changedNanos;

  IndexStage(@NotNull ObjectKey objectId, @NotNull FileMode2 fileMode, boolean skipWorktree,
             boolean assumeValid, long size, long modifiedNanos, long changedNanos) {
    this.objectId = objectId;
    this.fileMode = fileMode;
    this.skipWorktree = skipWorktree;
    this.assumeValid = assumeValid;
    this.size = size;
    this.modifiedNanos = modifiedNanos;
    this.changedNanos = changedNanos;
  }

  @NotNull
  public ObjectKey getObjectId() {
    return objectId;
  }

  @NotNull
  public FileMode2 getFileMode() {
    return fileMode;
  }
}
