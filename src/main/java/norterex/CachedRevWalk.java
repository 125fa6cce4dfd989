package norterex;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;

/**
 * A walk the repository keeps to parse commits; it counts the commits it holds so that it can be replaced when it
 * grows too large.
 */
final class CachedRevWalk extends RevWalk {

  private int size;

  CachedRevWalk(@NotNull JGitRepository repository, @NotNull ObjectReader reader) {
    super(reader);
  }

  int size() {
    return size;
  }

  @Override
  protected RevCommit createCommit(AnyObjectId id) {
    size++;
    return super.createCommit(id);
  }
}
