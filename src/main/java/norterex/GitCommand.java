/*
 * A git command bound to the work tree of a command context, with helpers that shape repository
 * paths into command arguments. The work tree and the process runner go to the superclass, and
 * gitVersion returns the runner's result.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GitCommand extends PathGitCommand {

  protected final CommandContext context;
  private final ProcessRunner processRunner;

  public GitCommand(@NotNull CommandContext context, @NotNull ProcessRunner processRunner) {
    super(context.getWorkTree(), processRunner);
    this.context = context;
    this.processRunner = processRunner;
  }

  @Nullable
  protected String gitVersion() throws RepoException {
    return processRunner.getResult();
  }

  @NotNull
  protected String toPath(@NotNull FilePathSpec path) {
    // An empty path spec becomes ".", so the argument is never empty.
    return path.isEmpty() ? "." : path.getPath();
  }

  @NotNull
  protected List<String> toPathArgs(@NotNull List<String> paths) {
    final List<String> args = new ArrayList<>();
    // The "--" ends the options, so a path such as "-x" that follows is read by git as a path, not
    // as a flag.
    args.add("--");
    args.addAll(paths);
    return args;
  }

  @NotNull
  protected String normalize(@NotNull String path) {
    final Path normalized = Path.of(path).normalize();
    // Example: "a/../b" normalizes to "b" and passes, while "a/../../b" normalizes to "../b" and
    // throws, as does any absolute path.
    if (normalized.isAbsolute() || normalized.startsWith("..")) {
      throw new RepoRuntimeException("Path '" + path + "' is outside of the repository.");
    }
    return normalized.toString();
  }
}
