package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a view's repository opened: the error it failed to open with, if it did (InvestigateUtil's RepositoryInfo,
 * which the hosting files' RepositoryInfo does not mean).
 */
public interface RepositoryOpenState {

  @Nullable
  String getError();
}
