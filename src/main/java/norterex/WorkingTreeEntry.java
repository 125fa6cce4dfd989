package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A file of the work tree as the status scan sees it.
 */
public interface WorkingTreeEntry {

  FileKind getFileKind();

  default boolean isExecutable() {
    return false;
  }

  long getSize();

  long getModifiedNanos();

  long getCtime();

  default String getPath() {
    return toString();
  }

  @Nullable
  default String getLinkTarget() {
    return null;
  }

  AttributeSet getAttributes();

  default boolean isPhysical() {
    return true;
  }

  default String getOrigin() {
    return "worktree";
  }

  @Nullable
  default String getDetail() {
    return null;
  }
}
