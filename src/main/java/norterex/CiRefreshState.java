package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What OperationsRefresher works from: the repository's CI provider, asked for the builds of HEAD's branch.
 */
final class CiRefreshState {
  @NotNull private final StatusProvider provider;

  CiRefreshState(@NotNull StatusProvider provider) {
    this.provider = provider;
  }

  /**
   * @param head HEAD's commit
   * @return the builds of HEAD's branch, null when HEAD is detached or has no commit yet
   */
  @Nullable
  CiStatus computeStatus(@NotNull Repository4 repository, @Nullable ObjectKey head, @NotNull Cancellation cancellation) throws RepoException {
    final Ref2 branch = repository.getHeadRef();
    if (branch == null || head == null) {
      return null;
    }
    final Pair result = provider.queryStatuses(Set.of(branch), Set.of(), () -> {
      if (cancellation.isCancelled()) {
        throw new CancelException();
      }
    });
    return CiStatus.of(branch, ((MultiValueMap)result.first).get(CommitIds.toHash(branch)));
  }
}
