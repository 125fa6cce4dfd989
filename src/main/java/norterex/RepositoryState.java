package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a view's repository opened: the error it failed with, if it did.
 */
public interface RepositoryState {

  @Nullable
  String getError();
}
