/*
 * Runs an external command as a Java process in a given directory, and throws RepoException when
 * it can't start, fails or exits with a non-zero code. Two virtual threads copy stdout and stderr
 * to the caller's streams and record the first copy failure. A third virtual thread feeds the
 * input. The calling thread polls the process every 50 ms so a cancelled progress monitor or a
 * stopped watchdog can kill it. Once the process exits, the copy threads are joined before the
 * results are checked, so all output has been written by the time execute returns.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a command of the system, such as a {@code textconv} driver, in the configuration scope of its repository.
 */
public final class CommandExecutor {

  /**
   * Set at construction and only returned by the getter; execute does not read it.
   */
  private final ConfigScope2 configScope;

  CommandExecutor(@NotNull ConfigScope2 configScope) {
    this.configScope = configScope;
  }

  @NotNull
  public ConfigScope2 getConfigScope() {
    return configScope;
  }

  /**
   * @throws RepoException if the command can't be started, fails or is stopped
   */
  public void execute(@NotNull List<String> command, @NotNull Path directory, @NotNull OutputStream out, @NotNull OutputStream err,
                      @NotNull InputStream in, @Nullable LineListener watchdog, @NotNull ProgressMonitor2 pm) throws RepoException {
    final Process process;
    try {
      process = new ProcessBuilder(command).directory(directory.toFile()).start();
    }
    catch (IOException e) {
      // Only the first element of the command, the program, is named in the message.
      throw new RepoException("Failed to start " + command.getFirst(), e.getMessage());
    }
    // Shared by both copy threads; compareAndSet in pump keeps only the first error.
    final AtomicReference<IOException> failure = new AtomicReference<>();
    final Thread stdout = pump(process.getInputStream(), out, failure);
    final Thread stderr = pump(process.getErrorStream(), err, failure);
    // Input is fed on its own thread so a command that fills its output pipes can't block on
    // unread input. Closing stdin sends end of input to the command. This thread is not joined.
    Thread.ofVirtual().start(() -> {
      try (OutputStream stdin = process.getOutputStream()) {
        in.transferTo(stdin);
      }
      catch (IOException ignored) {
        // the command does not read its input
      }
    });
    try {
      // Polling in 50 ms steps is what lets cancellation take effect while the process runs.
      while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
        if (pm.isCancelled() || (watchdog != null && watchdog.isStopped())) {
          // The process is killed before CancelException is thrown, so nothing keeps running after
          // the cancel.
          process.destroyForcibly();
          throw new CancelException();
        }
      }
      // The joins happen after the process exits so the tail of its output is fully copied before
      // the failure check.
      stdout.join();
      stderr.join();
    }
    catch (InterruptedException e) {
      process.destroyForcibly();
      throw new CancelException(e);
    }
    // A copy failure is reported ahead of the exit code, even when the command succeeded.
    if (failure.get() != null) {
      throw new RepoException("Failed to pass on the output of " + command.getFirst(), failure.get());
    }
    if (process.exitValue() != 0) {
      // Unlike the start message, this message joins every argument, for example "git log -1
      // failed with exit code 128".
      throw new RepoException(String.join(" ", command) + " failed with exit code " + process.exitValue());
    }
  }

  @NotNull
  private static Thread pump(@NotNull InputStream source, @NotNull OutputStream target, @NotNull AtomicReference<IOException> failure) {
    return Thread.ofVirtual().start(() -> {
      // Closing the process stream when the copy ends releases the pipe, whether or not the copy
      // failed.
      try (source) {
        source.transferTo(target);
      }
      catch (IOException e) {
        failure.compareAndSet(null, e);
      }
    });
  }
}
