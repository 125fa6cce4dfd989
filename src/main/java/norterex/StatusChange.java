/*
 * Holds one scanned file's status: its path on the index side and in the work tree, the index-side
 * StatusEntry2, the work-tree StatusFlags, and the size and modification time. StatusMatcher reads
 * the index status and the flags to decide whether the file counts as changed. All values are
 * fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status of one file found by a scan: its index side and its work-tree side.
 */
public final class StatusChange {
  @NotNull
  private final FilePathSpec indexPath;
  @NotNull
  private final FilePathSpec path;
  @Nullable
  private final StatusEntry2 indexStatus;
  @NotNull
  private final StatusFlags flags;
  private final long size;
  private final long modifiedTime;

  public StatusChange(@NotNull FilePathSpec indexPath, @NotNull FilePathSpec path, boolean exists, boolean partiallyAdded,
                      @Nullable StatusEntry2 indexStatus, @NotNull StatusFlags flags, @NotNull LfsCheck lfsCheck, long size, long modifiedTime) {
    this.indexPath = indexPath;
    this.path = path;
    this.indexStatus = indexStatus;
    this.flags = flags;
    this.size = size;
    this.modifiedTime = modifiedTime;
  }

  @NotNull
  public FilePathSpec getIndexPath() {
    return indexPath;
  }

  @NotNull
  public FilePathSpec getPath() {
    return path;
  }

  @Nullable
  public StatusEntry2 getIndexStatus() {
    return indexStatus;
  }

  @NotNull
  public StatusFlags getFlags() {
    return flags;
  }

  public long getSize() {
    return size;
  }

  public long getModifiedTime() {
    return modifiedTime;
  }

  @Override
  public String toString() {
    // Prints the path, the index type or null, then the work-tree status, separated by spaces.
    return path + " " + (indexStatus != null ? indexStatus.getType() : null) + " " + flags.getStatus();
  }
}
