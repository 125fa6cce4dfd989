package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommandExecution {

  private static final int OUTPUT_LIMIT = 4 * 1024 * 1024;

  private final ProcessRunner runner;
  private final Path workTree;

  CommandExecution(@NotNull ProcessRunner runner, @NotNull Path workTree) {
    this.runner = runner;
    this.workTree = workTree;
  }

  int run(@NotNull ProcessContext2 command, @NotNull CommandListener listener, @Nullable LineListener watchdog) throws RepoException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    final ProcessStreams streams = new ProcessStreams(this, new LimitedOutputStream(out, OUTPUT_LIMIT), new LimitedOutputStream(err, OUTPUT_LIMIT));
    listener.showExecutedCommand(workTree, command.getArguments());
    final int exitCode = runner.execute(command, workTree, null, streams.getOutput(), streams.getError(), streams.getInput(), false, null, watchdog, ProgressMonitor2.NONE);
    for (String line : Strings.lines(out.toString(StandardCharsets.UTF_8), false)) {
      listener.addLine(line);
    }
    if (streams.output.isExceeded()) {
      listener.onInfo("The output has been truncated.");
    }
    for (String line : Strings.lines(err.toString(StandardCharsets.UTF_8), false)) {
      if (exitCode == 0) {
        listener.onInfo(line);
      }
      else {
        listener.onError(line);
      }
    }
    listener.onFinished();
    return exitCode;
  }
}
