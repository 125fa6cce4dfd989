package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a repository is in the middle of when it is read: a merge, a rebase, a cherry-pick, ... or nothing.
 */
final class RepoView {
  @Nullable private final RepoState state;

  @NotNull
  static RepoView create(@NotNull RepositoryHandle repository) {
    return new RepoView(repository.getRepository().getWorkingState());
  }

  private RepoView(@Nullable RepoState state) {
    this.state = state;
  }

  @Nullable
  RepoState getState() {
    return state;
  }
}
