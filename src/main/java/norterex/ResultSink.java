package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the failure of a command instead of the default error dialog.
 */
public interface ResultSink {

  void failed(@NotNull RepoException error);
}
