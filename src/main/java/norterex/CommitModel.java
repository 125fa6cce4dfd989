package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * A commit as a view shows it, with the file whose log it leads to.
 */
public final class CommitModel {

  @Nullable
  private final LogTarget logTarget;

  public CommitModel() {
    this(null);
  }

  public CommitModel(@Nullable LogTarget logTarget) {
    this.logTarget = logTarget;
  }

  @Nullable
  public LogTarget getLogTarget() {
    return logTarget;
  }
}
