package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The state of a view's repository: the repository, and the error it failed to open with, if it did.
 */
public interface RepositoryState {

  @Nullable
  String getError();

  @NotNull
  GraphLayout getRepository();
}
