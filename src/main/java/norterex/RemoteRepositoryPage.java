package norterex;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * The clone wizard's check of a repository URL: {@code git ls-remote <url>} must reach it; it is then a recent URL.
 */
final class RemoteRepositoryPage implements Callable<RemoteUrl> {

  private final RemoteUrl url;
  private final RecentList recentList;
  private final GitSettings gitSettings;

  RemoteRepositoryPage(@NotNull RemoteUrl url, @NotNull RecentList recentList, @NotNull GitSettings gitSettings) {
    this.url = url;
    this.recentList = recentList;
    this.gitSettings = gitSettings;
  }

  @NotNull
  @Override
  public RemoteUrl call() throws RepoException {
    new PathGitCommand(Path.of(Config.USER_HOME), new ForwardingCommandRunner(gitSettings.getGitExecutable()))
      .execute(ProcessContext2.of("ls-remote", url.format(true)), ProgressListener.NONE);
    recentList.add(url.toString());
    return url;
  }
}
