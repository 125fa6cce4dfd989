/*
 * Receives the report of a run command in the order CommandExecution calls it: the command, output
 * lines, information or error lines, then one onFinished.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommandListener {

  void showExecutedCommand(@Nullable Path workTree, @NotNull List args);

  void onInfo(@NotNull String line);

  void addLine(@NotNull String line);

  void onError(@NotNull String line);

  void onFinished();
}
