/*
 * Runs commands in a work tree through a ProcessRunner wrapper that reports each run to a
 * CommandListener. The wrapper tees stdout and stderr into in-memory buffers while still passing
 * them to the caller's streams. After the command exits it replays the buffered lines to the
 * listener and reports a truncation notice. It then sends stderr lines as information on exit code
 * 0 and as errors otherwise, calls onFinished, and runs an optional callback for failed commands.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.jgit.util.io.TeeOutputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommandExecution {

  /**
   * Byte cap for each in-memory buffer that feeds the listener; the caller's own streams go
   * through the tee without this cap.
   */
  private static final int OUTPUT_LIMIT = 4 * 1024 * 1024;

  private final ProcessRunner runner;
  private final Path workTree;

  CommandExecution(@NotNull ProcessRunner runner, @NotNull Path workTree) {
    this.runner = runner;
    this.workTree = workTree;
  }

  int run(@NotNull ProcessContext2 command, @NotNull CommandListener listener, @Nullable LineListener watchdog) throws RepoException {
    // The caller's streams are null sinks and the input is empty, so the listener is the only
    // place the output shows up; the watchdog is passed on as the line listener.
    return reporting(runner, listener, null).execute(command, workTree, null, OutputStream.nullOutputStream(), OutputStream.nullOutputStream(),
                                                     InputStream.nullInputStream(), false, null, watchdog, ProgressMonitor2.NONE);
  }

  /**
   * @return the runner that shows each command it runs to the listener, then its output, then its errors (as information
   * if it succeeded); {@code failed} runs after a command that failed
   */
  @NotNull
  static ProcessRunner reporting(@NotNull ProcessRunner runner, @NotNull CommandListener listener, @Nullable Runnable failed) {
    return new ProcessRunner() {
      @Nullable
      @Override
      public String getResult() throws CancelException, CommandAbortedException {
        return runner.getResult();
      }

      @Override
      public int execute(@NotNull ProcessContext2 command, @NotNull Path directory, @Nullable Consumer processAction, @NotNull OutputStream out,
                         @NotNull OutputStream err, @NotNull InputStream in, boolean trace, @Nullable String url, @Nullable LineListener lineListener,
                         @NotNull ProgressMonitor2 monitor) throws RepoException {
        final ByteArrayOutputStream outText = new ByteArrayOutputStream();
        final ByteArrayOutputStream errText = new ByteArrayOutputStream();
        // Only the stdout buffer's wrapper is kept in a variable, because it is the one checked
        // for truncation later.
        final LimitedOutputStream limitedOut = new LimitedOutputStream(outText, OUTPUT_LIMIT);
        listener.showExecutedCommand(directory, command.getArguments());
        // Each TeeOutputStream writes to the caller's stream and to the capped buffer, so the
        // caller gets the full output while the listener gets at most OUTPUT_LIMIT bytes per
        // stream.
        final int exitCode = runner.execute(command, directory, processAction, new TeeOutputStream(out, limitedOut), new TeeOutputStream(err, new LimitedOutputStream(errText, OUTPUT_LIMIT)),
                                            in, trace, url, lineListener, monitor);
        // Lines reach the listener only after the command has exited, not while it runs.
        for (String line : Strings.lines(outText.toString(StandardCharsets.UTF_8), false)) {
          listener.addLine(line);
        }
        // Only stdout is checked, so a truncated stderr gets no notice.
        if (limitedOut.isExceeded()) {
          listener.onInfo("The output has been truncated.");
        }
        for (String line : Strings.lines(errText.toString(StandardCharsets.UTF_8), false)) {
          // With exit code 0, stderr text such as progress messages counts as information rather
          // than an error.
          if (exitCode == 0) {
            listener.onInfo(line);
          }
          else {
            listener.onError(line);
          }
        }
        listener.onFinished();
        // The failure callback runs after onFinished, so the listener has already been told the
        // run ended.
        if (exitCode != 0 && failed != null) {
          failed.run();
        }
        return exitCode;
      }
    };
  }
}
