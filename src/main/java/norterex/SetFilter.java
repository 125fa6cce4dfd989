package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits of a set.
 */
final class SetFilter implements ObjectFilter {
  private final Set<ObjectKey> remaining;

  SetFilter(@NotNull Set<ObjectKey> commitIds) {
    this.remaining = new HashSet<>(commitIds);
  }

  @Override
  public boolean accept(@NotNull ObjectKey commitId) {
    return remaining.remove(commitId);
  }

  @Override
  public boolean isDone() {
    return remaining.isEmpty();
  }
}
