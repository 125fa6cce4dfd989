package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The Git LFS side of a file's status: how LFS treats it and whether its filter is installed.
 */
public final class LfsCheck {
  public static final LfsCheck NONE = new LfsCheck(null, null);

  @Nullable
  private final LfsStatus status;
  @Nullable
  private final FilterEntry filter;

  public LfsCheck(@Nullable LfsStatus status, @Nullable FilterEntry filter) {
    this.status = status;
    this.filter = filter;
  }
}
