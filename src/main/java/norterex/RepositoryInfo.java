/*
 * Pairs a repository model with its GitHub settings, an optional current user and a pull-request
 * list, in public final fields assigned once.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryInfo {
  public final RepositoryModel repositoryId;

  @NotNull
  public final GitHubSettings remoteRepo;

  /**
   * The only nullable argument, so callers must check it before use.
   */
  @Nullable
  public final UserIdentity currentUser;

  public final List pullRequests;

  public RepositoryInfo(@NotNull RepositoryModel repositoryId,
                        @NotNull GitHubSettings remoteRepo,
                        @Nullable UserIdentity currentUser,
                        @NotNull List pullRequests) {

    this.repositoryId = repositoryId;
    this.remoteRepo = remoteRepo;
    this.currentUser = currentUser;
    this.pullRequests = pullRequests;
  }

}
