package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A change to a commit, made on its raw object text (headers, a blank line, the message).
 */
public interface CommitChange {

  @NotNull
  String apply(@NotNull String rawCommit);
}
