/*
 * Runs git svn commands inside the clone of an SVN external, found by its path under the
 * repository. fetchSubmodule fetches, optionally rebases locally, and reports whether HEAD moved.
 * fixUrl copies the external's registered URL from .gitsvnextmodules into the clone's svn-remote
 * configuration.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches and repairs the git-svn clones of the SVN externals of a repository.
 */
public class SvnExternalsCommand extends GitCommand {

  private final Repository repository;

  public SvnExternalsCommand(@NotNull CommandContext context, @NotNull ProcessRunner processRunner, @NotNull Repository repository) {
    super(context, processRunner);
    this.repository = repository;
  }

  /**
   * @return whether the external's HEAD has moved
   */
  public boolean fetchSubmodule(@NotNull FilePathSpec path, boolean checkout, boolean allRemotes, @NotNull MessageSink messageSink,
                                @NotNull ProgressMonitor monitor, @NotNull LineListener lineListener) throws RepoException {
    final Repository external = repository.at(SubmoduleLocation.of(repository.getLocation(), path).getPath());
    final ObjectKey before = external.getRepoState().getHeadIdOrNull();
    // Commands go through the external's own runner, so they act on the external's clone rather
    // than the outer repository.
    final SvnExternalsCommand command = external.getSubmoduleUpdater();
    monitor.setText("Fetching SVN external " + path.getPath());
    final ProcessContext2 fetch = ProcessContext2.of("svn", "fetch");
    if (allRemotes) {
      fetch.add("--fetch-all");
    }
    command.execute(fetch, messageSink, true, null, lineListener);
    if (checkout) {
      command.execute(ProcessContext2.of("svn", "rebase", "--local"), messageSink, true, null, lineListener);
    }
    // Objects.equals treats two nulls as equal, so a clone without HEAD both before and after
    // reports no move.
    return !Objects.equals(before, external.getRepoState().getHeadIdOrNull());
  }

  public void fixUrl(@NotNull FilePathSpec path, @NotNull MessageSink messageSink) throws RepoException {
    // The table is built anew on each call, so edits to .gitsvnextmodules since the last call are
    // seen.
    final SubmoduleTable table = SubmoduleTable.of(repository.getRepoState());
    final String url = table.getExternals().get(path);
    // A registered path whose section has no url also lands here.
    if (url == null) {
      throw new RepoException("No SVN external is registered at " + PathFormat.format(path));
    }
    final GitConfig2 config = GitConfig2.openRepo(table.getLocation(path).getCommonGitDir(), repository.getGlobalConfig());
    config.setString("svn-remote", "svn", "url", url);
    config.save();
    messageSink.print("URL of SVN external " + PathFormat.format(path) + " set to " + url);
  }
}
