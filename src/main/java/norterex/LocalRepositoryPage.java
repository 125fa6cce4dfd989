package norterex;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * The clone wizard's check of a local repository to clone: the path must hold one; it is then a recent source.
 */
final class LocalRepositoryPage implements Callable<RemoteUrl> {

  private final Path path;
  private final RecentList recentList;
  private final ProcessCommand git;

  LocalRepositoryPage(@NotNull Path path, @NotNull RecentList recentList, @NotNull ProcessCommand git) {
    this.path = path;
    this.recentList = recentList;
    this.git = git;
  }

  @NotNull
  @Override
  public RemoteUrl call() throws RepoException {
    if (!Repository3.isRepository(path, ProcessCommand.configFor(git.getExecutablePath()))) {
      throw new RepoException("'" + path + "' is no Git repository.");
    }
    recentList.add(path.toString());
    return RemoteUrl.parse(path.toString());
  }
}
