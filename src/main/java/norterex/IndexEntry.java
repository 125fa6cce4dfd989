package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A path of the index joined with its HEAD entry.
 */
public interface IndexEntry {

  @NotNull
  FilePathSpec getPath();

  int getOrdinal();

  @NotNull
  NodeKind getKind();

  boolean isTree();

  boolean isSparse();

  boolean isSubmodule();

  @NotNull
  IndexEntry[] getChildren();

  /**
   * @return The id staged in the index (stage 0, else the lowest conflict stage), or null.
   */
  @Nullable
  ObjectKey getIndexId();

  @Nullable
  FileMode2 getFileMode();

  /**
   * @return The id of the HEAD entry, or null.
   */
  @Nullable
  ObjectKey getTheirsObjectId();

  @Nullable
  FileMode2 getBaseMode();

  @Nullable
  IndexStatus getStatus();

  /**
   * @return The highest stage number present: 0 for a merged entry.
   */
  int getStage();

  int getStageMask();

  @Nullable
  IndexStage getStageEntry(@Nullable ConflictStage stage);

  @Nullable
  IndexStage getEntry();

  boolean isResolved();

  boolean isAssumeValid();

  boolean isSkipWorktree();

  boolean isIntentToAdd();

  int getSize();

  long getModifiedNanos();

  long getChangedNanos();
}
