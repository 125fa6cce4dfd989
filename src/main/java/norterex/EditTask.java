package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A command that rewrites commits of a history.
 */
public interface EditTask {

  @NotNull
  ExecutionResult execute(@NotNull CommandRunner runner, @NotNull OutputSink outputSink, @NotNull ErrorSink errorSink,
                          @NotNull ProgressMonitor progressMonitor, @NotNull LineListener stdinListener) throws RepoException;
}
