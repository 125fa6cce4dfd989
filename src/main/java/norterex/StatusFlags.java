/*
 * Wraps one file's work-tree FileStatus2. StatusMatcher and StatusChange.toString read it through
 * getStatus.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work-tree side of a file's status.
 */
public final class StatusFlags {
  @NotNull
  private final FileStatus2 status;

  public StatusFlags(@NotNull FileStatus2 status, boolean dateOnly, boolean permissionOnly, boolean eolOnly, boolean simple,
                     @Nullable EqualityResult equality) {
    this.status = status;
  }

  @NotNull
  public FileStatus2 getStatus() {
    return status;
  }
}
