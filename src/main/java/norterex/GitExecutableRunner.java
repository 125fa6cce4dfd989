/*
 * A callback that takes a possibly null executable path and a process context.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface GitExecutableRunner {

  void run(@Nullable Path executable, @NotNull ProcessContext context);
}
