/*
 * Runs git commands: execute starts one in a directory with the given streams and returns its exit
 * code, and getResult waits for the outcome of the whole job.
 */
package norterex;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProcessRunner {

  @Nullable
  String getResult() throws CancelException, CommandAbortedException;

  int execute(@NotNull ProcessContext2 ctx, @NotNull Path directory, @Nullable Consumer<Process> processAction,
              @NotNull OutputStream out, @NotNull OutputStream err, @NotNull InputStream in, boolean trace,
              @Nullable String command, @Nullable LineListener lineListener, @NotNull ProgressMonitor2 pm) throws RepoException;
}
