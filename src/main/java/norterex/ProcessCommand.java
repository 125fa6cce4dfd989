/*
 * Runs a git executable as child processes and tracks the work a CommandAction does with it. The
 * constructor resolves the executable and hands the action to the executor. When the action
 * returns, the result future completes with the git version, or completes exceptionally with what
 * the action threw, and getResult waits for it. Each execute call starts one process, copies its
 * output and error on virtual threads, feeds its input, and polls every 50 ms for cancellation or
 * timeout until the process exits. Live processes are kept in running so dispose can kill them,
 * and after dispose execute refuses to start more.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jgit.util.FS;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProcessCommand {

  private static final Logger LOGGER = LoggerFactory.getLogger("norterex.git");
  /**
   * The credential helper of a command whose URL has an account's credentials, which it reads from the environment.
   */
  private static final String CREDENTIAL_HELPER = "!f() { test \"$1\" = get && printf 'username=%s\\npassword=%s\\n' \"$NORTEREX_GIT_USER\" \"$NORTEREX_GIT_PASSWORD\"; }; f";

  private final Path executable;
  private final ProcessMode mode;
  private final ProcessSettings settings = new ProcessSettings();
  /**
   * Holds the processes started by execute that have not finished yet. dispose kills whatever is
   * here, and execute removes its own entry in its finally block.
   */
  private final Set<Process> running = ConcurrentHashMap.newKeySet();
  /**
   * The constructor's background task completes this once. dispose cancels it, which getResult
   * reports as a CancelException.
   */
  private final CompletableFuture<String> result = new CompletableFuture<>();
  @Nullable
  private final CredentialsProvider credentials;
  /**
   * Volatile because dispose and execute may run on different threads.
   */
  private volatile boolean disposed;
  /**
   * getVersion caches this under its lock. It stays null while git --version fails, so the next
   * call tries again.
   */
  private String version;

  public ProcessCommand(@NotNull Path executable, @NotNull Executor executor, @NotNull ProcessMode mode, @NotNull CommandAction action) {
    this(executable, executor, mode, action, null);
  }

  /**
   * @param credentials gives a command run against a URL (its {@code command}) the credentials of the URL's account
   */
  public ProcessCommand(@NotNull Path executable, @NotNull Executor executor, @NotNull ProcessMode mode, @NotNull CommandAction action,
                        @Nullable CredentialsProvider credentials) {
    // A bare name such as 'git' has no parent and is looked up on PATH; a path that includes a
    // directory is used as given.
    this.executable = executable.getParent() != null ? executable : findOnPath(executable.toString());
    this.mode = mode;
    this.credentials = credentials;
    // The action runs on the executor, so construction returns at once; the action may call
    // execute on this object.
    executor.execute(() -> {
      try {
        action.executeCommand(this);
        // getVersion may start another git process here, and a null version still completes the
        // future normally.
        result.complete(getVersion());
      }
      catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
  }

  /**
   * The environment whose user and system configuration the git executable at {@code executable} reads.
   */
  @NotNull
  public static ConfigScope2 configFor(@NotNull Path executable) {
    final String home = new HomeDirPropertyDesc().getValue();
    // With no home directory set, the default scope is used; otherwise JGit's file system is given
    // that directory as the user home, and the user configuration is read from there.
    return home.isEmpty() ? ConfigScope2.DEFAULT : ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(new File(home)));
  }

  /**
   * Compares the dot-separated parts by their leading digits and stops at the first pair that
   * differs. Parts missing from version count as 0, and extra parts of version are ignored. For
   * example, '2.39.2.windows.1' against '2.40' gives false because 39 < 40; '2.45.0' against
   * '2.45' runs out of required parts and gives true; a null version gives false.
   */
  public static boolean isAtLeast(@Nullable String version, @NotNull String minimum) {
    if (version == null) {
      return false;
    }
    final String[] actual = version.split("\\.");
    final String[] required = minimum.split("\\.");
    for (int i = 0; i < required.length; i++) {
      final int a = i < actual.length ? leadingNumber(actual[i]) : 0;
      final int r = leadingNumber(required[i]);
      if (a != r) {
        return a > r;
      }
    }
    return true;
  }

  @NotNull
  public Path getExecutablePath() {
    return executable;
  }

  @NotNull
  public ProcessRunner getEnvironment() {
    return new ForwardingCommandRunner(this);
  }

  /**
   * @return the options repositories are read with as this executable reads them: its user and system configuration
   */
  @NotNull
  public StoreOptions getSettings() {
    return new StoreOptions(configFor(executable));
  }

  /**
   * @return how the repository at the path gets objects it lacks: a partial clone fetches them from its promisor remote
   */
  @NotNull
  public ReachabilityPolicy getReachabilityPolicy(@NotNull Path repository) {
    return ReachabilityPolicy.DEFAULT;
  }

  @Nullable
  public synchronized String getVersion() {
    if (version == null) {
      // Output such as 'git version 2.43.0' yields '2.43.0'; any other output leaves version null.
      final String output = runForOutput("--version");
      if (output != null && output.startsWith("git version ")) {
        version = output.substring("git version ".length()).trim();
      }
    }
    return version;
  }

  public boolean isCygwin() {
    // Starts a git process on every call, unlike getVersion, which caches its answer.
    final String execPath = runForOutput("--exec-path");
    return PlatformFlags.isWindows() && execPath != null && execPath.startsWith("/");
  }

  @Nullable
  public String getResult() throws CancelException, CommandAbortedException {
    try {
      // Blocks until the action ends. An interruption, or cancellation of the future as done by
      // dispose, becomes a CancelException. A CancelException thrown by the action is rethrown as
      // is, and any other failure is wrapped in CommandAbortedException.
      return result.get();
    }
    catch (InterruptedException | CancellationException e) {
      throw new CancelException(e);
    }
    catch (ExecutionException e) {
      if (e.getCause() instanceof CancelException cancel) {
        throw cancel;
      }
      throw new CommandAbortedException(e.getCause());
    }
  }

  public void dispose() {
    disposed = true;
    // cancel(false) ends waits in getResult without interrupting the action's thread; killing the
    // processes afterwards lets any pending execute see its process exit.
    result.cancel(false);
    running.forEach(ProcessCommand::kill);
  }

  public int execute(@NotNull ProcessContext2 ctx, @NotNull Path directory, @Nullable Consumer<Process> processAction,
                     @NotNull OutputStream out, @NotNull OutputStream err, @NotNull InputStream in, boolean trace,
                     @Nullable String command, @Nullable LineListener lineListener, @NotNull ProgressMonitor2 pm,
                     @NotNull List<String> environment) throws RepoException {
    if (disposed) {
      throw new RepoException("The Git executable " + executable + " has been disposed.");
    }
    // Credentials are looked up only when there is both a provider and a command string; without
    // an account, no credential options or variables are added.
    final Credentials account = credentials != null && command != null ? credentials.getCredentials(command) : null;
    final List<String> args = new ArrayList<>();
    args.add(executable.toString());
    if (account != null) {
      // The empty credential.helper entry clears the helpers from git's own configuration. Only
      // the shell function that prints the account from NORTEREX_GIT_USER and
      // NORTEREX_GIT_PASSWORD is then asked.
      args.addAll(List.of("-c", "credential.helper=", "-c", "credential.helper=" + CREDENTIAL_HELPER));
    }
    args.addAll(ctx.getArguments());
    LOGGER.debug(() -> "git " + String.join(" ", ctx.getArguments()) + " in " + directory + (command != null ? " (" + command + ")" : "") + " [" + mode + "]");

    final ProcessBuilder builder = new ProcessBuilder(args).directory(directory.toFile());
    // The language settings go in first, then the account variables, then the caller's entries, so
    // a caller's entry overrides both.
    settings.applyTo(builder.environment());
    if (account != null) {
      builder.environment().put("NORTEREX_GIT_USER", account.getUsername());
      builder.environment().put("NORTEREX_GIT_PASSWORD", account.getPassword());
    }
    // Each entry is split at its first '=', so 'A=b=c' sets A to 'b=c'.
    for (String variable : environment) {
      final int separator = variable.indexOf('=');
      builder.environment().put(variable.substring(0, separator), variable.substring(separator + 1));
    }

    final Process process;
    try {
      process = builder.start();
    }
    catch (IOException e) {
      throw new RepoException("Failed to start " + executable, e.getMessage());
    }
    // The process is registered before anything else can fail, so dispose can reach it; the
    // finally block removes it on every path.
    running.add(process);
    try {
      if (processAction != null) {
        processAction.accept(process);
      }
      // Only the output stream feeds lineListener; the error stream is copied without reporting
      // lines.
      final Thread stdout = pump(process.getInputStream(), out, trace ? new PrefixedOutputStream("stdout") : null, lineListener);
      final Thread stderr = pump(process.getErrorStream(), err, trace ? new PrefixedOutputStream("stderr") : null, null);
      // Input is written on its own thread, so a process that fills its output before reading its
      // input does not block this one. Closing the stream gives git end of input.
      Thread.ofVirtual().start(() -> {
        try (OutputStream stdin = process.getOutputStream()) {
          in.transferTo(stdin);
        }
        catch (IOException ignored) {
          // the process does not read its input
        }
      });

      final StopCondition timeout = settings.createStopCondition();
      // Polls every 50 ms. Cancellation by the monitor or by the line listener kills the process
      // and its children before throwing.
      while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
        if (pm.isCancelled() || (lineListener != null && lineListener.isStopped())) {
          kill(process);
          throw new CancelException();
        }
        // With no timeout configured, the stop condition never fires.
        if (timeout.isStopped()) {
          kill(process);
          throw new RepoException("The Git command timed out.", "git " + String.join(" ", ctx.getArguments()));
        }
      }
      // Joining the pump threads after the process exits ensures all output has been copied to out
      // and err before the exit code is returned.
      stdout.join();
      stderr.join();
      return process.exitValue();
    }
    catch (InterruptedException e) {
      // An interrupted wait also kills the process, so nothing is left running.
      kill(process);
      throw new CancelException(e);
    }
    finally {
      running.remove(process);
    }
  }

  @Nullable
  private String runForOutput(@NotNull String option) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // Runs in the executable's directory with error output discarded and empty input. A bare
      // name that was not found on PATH becomes absolute against the working directory, so it runs
      // there.
      final int exitCode = execute(ProcessContext2.of(option), executable.toAbsolutePath().getParent(), null, out, OutputStream.nullOutputStream(),
                                   new ByteArrayInputStream(new byte[0]), false, null, null, ProgressMonitor2.NONE, List.of());
      // A non-zero exit gives null, and so does a failed start, through the catch below.
      return exitCode == 0 ? out.toString(StandardCharsets.UTF_8).trim() : null;
    }
    catch (RepoException e) {
      LOGGER.debug("git " + option + " failed", e);
      return null;
    }
  }

  @NotNull
  private static Path findOnPath(@NotNull String name) {
    final String path = System.getenv("PATH");
    if (path != null) {
      for (String directory : path.split(File.pathSeparator)) {
        for (String candidate : PlatformFlags.isWindows() ? List.of(name + ".exe", name) : List.of(name)) {
          final Path file = Path.of(directory, candidate);
          if (Files.isRegularFile(file) && Files.isExecutable(file)) {
            return file;
          }
        }
      }
    }
    return Path.of(name);
  }

  private static void kill(@NotNull Process process) {
    // The descendants are destroyed first, while the parent still lists them, so processes started
    // by git do not outlive it.
    process.descendants().forEach(ProcessHandle::destroyForcibly);
    process.destroyForcibly();
  }

  @NotNull
  private static Thread pump(@NotNull InputStream source, @NotNull OutputStream target, @Nullable OutputStream trace, @Nullable LineListener lineListener) {
    // Copies the stream to target in chunks of up to 8192 bytes, flushes each chunk and mirrors it
    // to trace. For the line listener, bytes are gathered until '\n' and then decoded as UTF-8, so
    // a multi-byte character split across chunks stays whole. '\r' bytes are dropped, not treated
    // as line ends, so 'a\r\nb' reports 'a' and then 'b'.
    return Thread.ofVirtual().start(() -> {
      final ByteArrayOutputStream line = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      // try (source) closes the process stream when reading ends or fails.
      try (source) {
        int count;
        while ((count = source.read(buffer)) >= 0) {
          target.write(buffer, 0, count);
          target.flush();
          if (trace != null) {
            trace.write(buffer, 0, count);
          }
          if (lineListener == null) {
            continue;
          }
          for (int i = 0; i < count; i++) {
            if (buffer[i] == '\n') {
              lineListener.setText(line.toString(StandardCharsets.UTF_8));
              line.reset();
            }
            else if (buffer[i] != '\r') {
              line.write(buffer[i]);
            }
          }
        }
        // A last line that has no trailing newline is still reported.
        if (lineListener != null && line.size() > 0) {
          lineListener.setText(line.toString(StandardCharsets.UTF_8));
        }
      }
      catch (IOException e) {
        LOGGER.debug("Reading the output of git failed", e);
      }
    });
  }

  /**
   * Returns the value of the digits at the start of text, or 0 if there are none: '1-rc2' gives 1
   * and 'rc1' gives 0.
   */
  private static int leadingNumber(@NotNull String text) {
    int end = 0;
    while (end < text.length() && Character.isDigit(text.charAt(end))) {
      end++;
    }
    return end == 0 ? 0 : Integer.parseInt(text.substring(0, end));
  }
}
