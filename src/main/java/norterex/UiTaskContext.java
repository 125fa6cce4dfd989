package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Where a task started from a window runs and reports: its executor, progress, output lines and the window's output.
 */
public record UiTaskContext(@NotNull Executor executor, @NotNull MessageSink progress, @NotNull LineListener lines, @NotNull OutputSink output) {
}
