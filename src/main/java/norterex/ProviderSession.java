package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProviderSession {

  @NotNull
  ItemBinding getConnection();

  @NotNull
  RepoTransaction getTransaction();

  @NotNull
  RemoteSnapshot fetchSnapshot(@NotNull QueryStringAppender urlBuilder) throws RepoException;

  /**
   * Fetches the current user and the list of pull requests, or returns null.
   */
  @Nullable
  Pair fetchOverview() throws RepoException;

  void updateRef(@NotNull Ref2 src, @Nullable Ref2 dst);

  void addEntry(@NotNull PullRequestNode record) throws RepoException;

  void removeEntry(@NotNull PullRequestNode record) throws RepoException;
}
