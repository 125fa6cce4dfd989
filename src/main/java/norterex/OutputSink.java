package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where a command reports what it did, line by line.
 */
public interface OutputSink {

  void println(@NotNull String line);
}
