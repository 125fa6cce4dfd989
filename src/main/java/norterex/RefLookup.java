package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the fetched pull request a commit is the local merge commit of.
 */
final class RefLookup {

  private RefLookup() {
  }

  @Nullable
  static PullRequestRef find(@NotNull ObjectKey commit, @NotNull ObjectIndex index) {
    for (Ref2 ref : index.getRefs()) {
      final PullRequestRef pullRequest = PullRequestRef.of(ref);
      if (pullRequest != null && commit.equals(index.objectFor(ref))) {
        return pullRequest;
      }
    }
    return null;
  }
}
