/*
 * Runs git commands in one directory through the ProcessRunner. run with a ProcessIo hands the
 * streams over and returns any exit code; the execute overloads feed output lines to a progress
 * listener and turn an exit code that isn't accepted into a RepoException built from stderr.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathGitCommand {

  private final Path directory;
  private final ProcessRunner runner;

  public PathGitCommand(@NotNull Path directory, @NotNull ProcessRunner runner) {
    this.directory = directory;
    this.runner = runner;
  }

  public int run(@NotNull ProcessContext2 command, @NotNull ProcessIo io, @Nullable LineListener lineListener, @NotNull ProgressMonitor2 monitor) throws RepoException {
    return runner.execute(command, directory, null, io.getOutput(), io.getError(), io.getInput(), false, null, lineListener, monitor);
  }

  protected void run(@NotNull ProcessContext2 command, @NotNull OutputHandler handler) throws RepoException {
    execute(command, handler, true, null, null, null);
  }

  protected void execute(@NotNull ProcessContext2 command, @NotNull ProgressListener listener) throws RepoException {
    execute(command, listener, true, null, null, null);
  }

  protected void execute(@NotNull ProcessContext2 command, @NotNull ProgressListener listener, boolean trace, @Nullable String url, @Nullable LineListener lineListener) throws RepoException {
    execute(command, listener, trace, url, null, lineListener);
  }

  protected int execute(@NotNull ProcessContext2 command, @NotNull ProgressListener listener, boolean trace, @Nullable String url,
                        @Nullable int[] allowedExitCodes, @Nullable LineListener lineListener) throws RepoException {
    final List<String> errors = new ArrayList<>();
    final int exitCode;
    // Stdout lines only reach the listener, while stderr lines are also kept; closing both streams
    // here flushes any unterminated last line before the errors are read.
    try (LineOutput out = new LineOutput(listener, null); LineOutput err = new LineOutput(listener, errors)) {
      exitCode = runner.execute(command, directory, null, out, err, InputStream.nullInputStream(), trace, url, lineListener, ProgressMonitor2.NONE);
    }
    // Zero always passes; with allowedExitCodes {1}, an exit of 1 is returned instead of thrown.
    if (exitCode == 0 || allowedExitCodes != null && Arrays.stream(allowedExitCodes).anyMatch(code -> code == exitCode)) {
      return exitCode;
    }
    // The message is the first fatal:/error: line, else the first non-blank stderr line, else a
    // generic text naming the subcommand; for example, hint: x followed by fatal: y gives fatal:
    // y.
    String message = errors.stream().filter(line -> line.startsWith("fatal: ") || line.startsWith("error: ")).findFirst()
      .orElse(errors.stream().filter(line -> !line.isBlank()).findFirst().orElse("git " + command.getArguments().get(0) + " failed with exit code " + exitCode));
    // The details carry the whole command line and every stderr line.
    throw new RepoException(message, "git " + String.join(" ", command.getArguments()) + "\n" + String.join("\n", errors));
  }

  @NotNull
  protected final Path getDirectory() {
    return directory;
  }

  /**
   * Splits written bytes into lines at LF or CR and hands each to the listener, decoding a whole
   * line as UTF-8 so multibyte characters are not cut. Empty lines are dropped, so CRLF yields one
   * line, and text ended by a bare CR, as git's progress output writes it, yields its own line
   * each time.
   */
  private static final class LineOutput extends OutputStream {
    private final ProgressListener listener;
    private final List<String> lines;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    LineOutput(@NotNull ProgressListener listener, @Nullable List<String> lines) {
      this.listener = listener;
      this.lines = lines;
    }

    @Override
    public synchronized void write(int b) {
      if (b == '\n' || b == '\r') {
        flushLine();
      }
      else {
        line.write(b);
      }
    }

    @Override
    public void close() {
      flushLine();
    }

    private void flushLine() {
      if (line.size() == 0) {
        return;
      }
      final String text = line.toString(StandardCharsets.UTF_8);
      line.reset();
      if (lines != null) {
        lines.add(text);
      }
      listener.setText(text);
    }
  }
}
