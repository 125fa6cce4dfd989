/*
 * Runs git commands in a repository's work tree and splits commands over long file lists into
 * several runs.
 */
package norterex;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepoGitCommand extends PathGitCommand {

  /**
   * A list of 250 files runs three times, with 100, 100 and 50 paths.
   */
  private static final int FILES_PER_RUN = 100;

  public RepoGitCommand(@NotNull RepoContext context, @NotNull ProcessRunner runner) {
    super(workTreeOf(context.getGitDirectory().getPath()), runner);
  }

  protected void runWithListener(@NotNull ProcessContext2 command, @NotNull OutputHandler handler, @Nullable LineListener lineListener) throws RepoException {
    // "update-index --refresh" exits with 1 when files need an update
    execute(command, handler, true, null, new int[]{1}, lineListener);
  }

  protected void runForFiles(@NotNull ProcessContext2 command, @NotNull List files, @NotNull OutputHandler handler) throws RepoException {
    for (int start = 0; start < files.size(); start += FILES_PER_RUN) {
      // The first argument of the given command starts each batch, and the remaining arguments
      // follow it.
      final ProcessContext2 batch = new ProcessContext2(command.getArguments().get(0));
      batch.add(command.getArguments().subList(1, command.getArguments().size()));
      // After "--", git treats every following argument as a path, even one that starts with a
      // dash.
      batch.add("--");
      for (Object file : files.subList(start, Math.min(files.size(), start + FILES_PER_RUN))) {
        batch.add(((FilePathSpec)file).getPath());
      }
      run(batch, handler);
    }
  }

  @NotNull
  protected File getFile(@NotNull FilePathSpec path) {
    return FilePathSpec.resolve(getDirectory(), path).toFile();
  }

  @NotNull
  protected String getRelativePath(@NotNull File file) {
    // The path is relative to the work tree, or to the git directory when there is no work tree.
    return getDirectory().relativize(file.toPath()).toString();
  }

  @NotNull
  private static Path workTreeOf(@NotNull Path gitDir) {
    try {
      final Path workTree = RepositoryLocation.create(gitDir, null, ConfigScope2.DEFAULT).getWorkTreeDir();
      // A bare repository has no work tree, so its git directory serves as the directory the
      // commands run in.
      return workTree != null ? workTree : gitDir;
    }
    catch (LookupException e) {
      // If the repository cannot be found, the git directory is used as given.
      return gitDir;
    }
  }
}
