package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user edit the message of the merge commit that finishes a branch.
 */
public interface CleanupHook {

  @NotNull
  String editMessage(@NotNull String message, @Nullable ProcessContext processContext) throws RepoException;
}
