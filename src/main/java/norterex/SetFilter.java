package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits the walk meets until it has met all commits of a set, those included: a graph that must hold
 * the commits of the set takes what lies above them too.
 */
final class SetFilter implements ObjectFilter {
  private final Set<ObjectKey> remaining;

  SetFilter(@NotNull Set<ObjectKey> commitIds) {
    this.remaining = new HashSet<>(commitIds);
  }

  @Override
  public boolean accept(@NotNull ObjectKey commitId) {
    if (remaining.isEmpty()) {
      return false;
    }
    remaining.remove(commitId);
    return true;
  }

  @Override
  public boolean isDone() {
    return remaining.isEmpty();
  }
}
