package norterex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs the git executable for tests, committing as T unless the environment names another author.
 */
final class GitTestSupport {

  /**
   * Without the system's and the user's configuration, committing as Tester.
   */
  static final Map<String, String> ISOLATED = Map.of("GIT_CONFIG_NOSYSTEM", "1", "GIT_CONFIG_GLOBAL", "/dev/null",
                                                     "GIT_AUTHOR_NAME", "Tester", "GIT_AUTHOR_EMAIL", "tester@example.com",
                                                     "GIT_COMMITTER_NAME", "Tester", "GIT_COMMITTER_EMAIL", "tester@example.com");

  static String git(Path dir, String... args) throws IOException, InterruptedException {
    return git(Map.of(), dir, args);
  }

  /**
   * @return the output and errors, trimmed
   */
  static String git(Map<String, String> env, Path dir, String... args) throws IOException, InterruptedException {
    return run(env, false, dir, args).trim();
  }

  /**
   * Runs git in dir with env added; fails unless it exits with 0, but a merge or status may fail.
   *
   * @return the output untrimmed, with the errors unless dropped
   */
  static String run(Map<String, String> env, boolean dropErrors, Path dir, String... args) throws IOException, InterruptedException {
    final List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=T", "-c", "user.email=t@example.com", "-c", "protocol.file.allow=always"));
    command.addAll(List.of(args));
    final ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(!dropErrors);
    if (dropErrors) {
      builder.redirectError(ProcessBuilder.Redirect.DISCARD);
    }
    builder.environment().putAll(env);
    final Process process = builder.start();
    final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    final int code = process.waitFor();
    if (code != 0 && !List.of("merge", "status").contains(args[0])) {
      fail("git " + String.join(" ", args) + " failed with " + code + ": " + out);
    }
    return out;
  }

  static Path init(Path repo) throws IOException, InterruptedException {
    Files.createDirectories(repo);
    git(ISOLATED, repo, "init", "-q", "-b", "main");
    return repo;
  }

  static void write(Path repo, String name, String text) throws IOException {
    final Path file = repo.resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }

  /**
   * @return the new commit's id
   */
  static String commit(Path dir, String file, String message) throws Exception {
    Files.writeString(dir.resolve(file), message);
    git(dir, "add", file);
    git(dir, "commit", "-q", "-m", message);
    return git(dir, "rev-parse", "HEAD");
  }

  /**
   * git >= 2.38.1 clones submodules from local paths only if the file protocol is allowed.
   */
  static ProcessRunner runner(ProcessCommand git) {
    return new ProcessRunner() {
      @Override
      public String getResult() throws CancelException, CommandAbortedException {
        return git.getResult();
      }

      @Override
      public int execute(ProcessContext2 ctx, Path directory, Consumer<Process> processAction, OutputStream out, OutputStream err, InputStream in,
                         boolean trace, String command, LineListener lineListener, ProgressMonitor2 pm) throws RepoException {
        return git.execute(ctx, directory, processAction, out, err, in, trace, command, lineListener, pm,
                           List.of("GIT_CONFIG_COUNT=1", "GIT_CONFIG_KEY_0=protocol.file.allow", "GIT_CONFIG_VALUE_0=always"));
      }
    };
  }
}
