package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The fetched pull requests of a repository, by their local merge commits.
 */
final class Indexes {

  private Indexes() {
  }

  @NotNull
  static Map<ObjectKey, PullRequestRef> load(@NotNull ObjectIndex index, @NotNull Repository3 repository) {
    final Map<ObjectKey, PullRequestRef> pullRequests = new HashMap<>();
    for (Ref2 ref : index.getRefs()) {
      final PullRequestRef pullRequest = PullRequestRef.of(ref);
      if (pullRequest != null) {
        pullRequests.put(index.objectFor(ref), pullRequest);
      }
    }
    return pullRequests;
  }
}
