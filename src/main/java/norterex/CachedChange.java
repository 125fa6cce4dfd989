/*
 * Immutable record of one file change held for rename matching, built either from an index status
 * entry or from working-tree file data. Index-based instances take their blob key, type, time and
 * size from the entry. Working-tree instances leave blob key and type null and keep only the time
 * and size they are given.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CachedChange {

  public static CachedChange ofIndexEntry(@NotNull FilePathSpec path, @NotNull FilePathSpec otherPath, @NotNull ChangeKind2 changeKind,
                                        @NotNull StatusEntry2 entry) {
    // Only added, removed and missing are allowed here; untracked changes are built with
    // ofWorkingTreeFile instead.
    Preconditions.check(changeKind == ChangeKind2.added || changeKind == ChangeKind2.removed
        || changeKind == ChangeKind2.missing);
    // The flag is true for added and missing and false for removed; which id each choice yields is
    // decided by getPreferredId.
    final ObjectKey id = entry.getPreferredId(changeKind != ChangeKind2.removed);
    return new CachedChange(path, otherPath, changeKind, id, entry.getType(), entry.getModifiedTime(), entry.getSize());
  }

  public static CachedChange ofWorkingTreeFile(@NotNull FilePathSpec path, @NotNull FilePathSpec otherPath, @NotNull ChangeKind2 changeKind,
                                        long modifiedTime, long size) {
    // No blob key or change type is known for a working-tree file, so both stay null and readers
    // must check for that.
    return new CachedChange(path, otherPath, changeKind, null, null, modifiedTime, size);
  }


  private final FilePathSpec path;
  private final FilePathSpec otherPath;
  private final ChangeKind2 kind;
  @Nullable
  private final ObjectKey blob;
  @Nullable
  private final FileStatus changeType;
  private final long modifiedTime;
  private final long size;

  private CachedChange(@NotNull FilePathSpec path, @NotNull FilePathSpec otherPath, @NotNull ChangeKind2 kind,
                       @Nullable ObjectKey blob, @Nullable FileStatus changeType, long modifiedTime, long size) {
    this.path = path;
    this.otherPath = otherPath;
    this.kind = kind;
    this.blob = blob;
    this.changeType = changeType;
    this.modifiedTime = modifiedTime;
    this.size = size;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @NotNull
  public FilePathSpec getOtherPath() {
    return otherPath;
  }

  @NotNull
  public ChangeKind2 getKind() {
    return kind;
  }

  @Nullable
  public ObjectKey getBlob() {
    return blob;
  }

  @Nullable
  public FileStatus getChangeType() {
    return changeType;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  public long getSize() {
    return size;
  }
}
