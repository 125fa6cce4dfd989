package norterex;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * The clone wizard's check of a repository URL: {@code git ls-remote <url>}, with the credentials of the URL's account,
 * must reach it; it is then a recent URL.
 */
final class RemoteRepositoryPage implements Callable<RemoteUrl> {

  private final RemoteUrl url;
  private final RecentList recentList;
  private final GitSettings gitSettings;
  private final CredentialsProvider credentials;

  RemoteRepositoryPage(@NotNull RemoteUrl url, @NotNull RecentList recentList, @NotNull GitSettings gitSettings, @NotNull CredentialsProvider credentials) {
    this.url = url;
    this.recentList = recentList;
    this.gitSettings = gitSettings;
    this.credentials = credentials;
  }

  @NotNull
  @Override
  public RemoteUrl call() throws RepoException {
    new PathGitCommand(Path.of(Config.USER_HOME), new ForwardingCommandRunner(gitSettings.getGitExecutable(credentials)))
      .execute(ProcessContext2.of("ls-remote", url.format(true)), ProgressListener.NONE, true, url.format(true), null);
    recentList.add(url.toString());
    return url;
  }
}
