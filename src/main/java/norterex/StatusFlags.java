package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The work-tree side of a file's status.
 */
public final class StatusFlags {
  @NotNull
  private final FileStatus2 status;
  private final boolean dateOnly;
  private final boolean permissionOnly;
  private final boolean eolOnly;
  private final boolean simple;
  @Nullable
  private final EqualityResult equality;

  public StatusFlags(@NotNull FileStatus2 status, boolean dateOnly, boolean permissionOnly, boolean eolOnly, boolean simple,
                     @Nullable EqualityResult equality) {
    this.status = status;
    this.dateOnly = dateOnly;
    this.permissionOnly = permissionOnly;
    this.eolOnly = eolOnly;
    this.simple = simple;
    this.equality = equality;
  }

  @NotNull
  public FileStatus2 getStatus() {
    return status;
  }
}
