package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Brings the pull requests of the model up to date after a refresh with files: asks the hosting service for them and
 * fetches the merge commits that are missing or stale ({@link PullRequestFetcher}).
 */
final class FileStatusRefresher implements IRefresher {
  @NotNull private final ProviderConnector connector;

  FileStatusRefresher(@NotNull ProviderConnector connector) {
    this.connector = connector;
  }

  @NotNull
  @Override
  public String getName() {
    return "pull requests";
  }

  /**
   * @return the session with the hosting service the repository is bound to, null without one
   */
  @Nullable
  @Override
  public ProviderSession getBaseState(@NotNull GraphState model) {
    return model.getLayout() != null ? connector.tryConnect(model.getLayout()) : null;
  }

  /**
   * @return the model with the new pull requests, and whether merge commits were fetched
   */
  @NotNull
  @Override
  public Pair refresh(@NotNull GraphState current, @NotNull Object initial, @NotNull RefreshOptions parameters, @NotNull Cancellation cancellation)
    throws RepoException {
    final StoreOptions options = new StoreOptions(ConfigScope2.DEFAULT);
    try (Repository3 repository = Repository3.openDirectory(Preconditions.checkNotNull(current.getLayout().getPath()), options.getAccessMode())) {
      // the refs as they are now: an earlier round may have fetched
      final Pair result = new PullRequestFetcher((ProviderSession)initial).fetch(current.getPullRequestState(), ModelUpdater.loadRepository(repository, options));
      return new Pair(GraphState.withPullRequestState(current, (PullRequestState)result.first), result.second);
    }
  }
}
