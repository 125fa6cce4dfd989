/*
 * Runs the git-flow extension through git. A static probe reads the extension's version, and
 * instances pass a flow subcommand and its arguments to execute.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitFlowCommand extends GitCommand {
  public static @Nullable String version(@NotNull ProcessCommand cmd) throws RepoException {
    // Uses the directory that holds the configured git executable and the same environment, with
    // empty stdin and no line listener.
    PathGitCommand path = new PathGitCommand(cmd.getExecutablePath().getParent(), cmd.getEnvironment());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    ByteArrayInputStream inputStream = new ByteArrayInputStream(new byte[0]);

    int exitCode = path.run(ProcessContext2.of("flow", "version"),
                            new ProcessStreams2(out, err, inputStream),
                            LineListener.NONE, ProgressMonitor2.NONE);
    // A nonzero exit gives null instead of a version.
    if (exitCode != 0)
      return null;

    // Stdout is decoded as UTF-8 and stripped of surrounding whitespace.
    return out.toString(StandardCharsets.UTF_8).trim();
  }

  public GitFlowCommand(@NotNull CommandContext context,
                        @NotNull ProcessRunner processRunner) {
    super(context, processRunner);
  }

  public void flow(@NotNull String command, @NotNull List args, @NotNull ProgressListener monitor) throws RepoException {
    ProcessContext2 process = new ProcessContext2("flow");
    process.add(command);
    process.add(args);
    execute(process, monitor, true, null, null, null);
  }
}
