package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Which part of a history a log shows: the commits from a start commit on, or all.
 */
public record CommitFilter(@Nullable ObjectKey start) {

  public static CommitFilter of(@Nullable ObjectKey commit) {
    return new CommitFilter(commit);
  }
}
