package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where a command reports why it failed.
 */
public interface ErrorSink {

  void error(@NotNull String message);
}
