package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the first commits the base filter takes (any commit without one), up to a maximum count.
 */
final class ObjectFilterImpl implements ObjectFilter {
  @Nullable private final ObjectFilter base;
  private final int maxCount;
  private int count;

  ObjectFilterImpl(@Nullable ObjectFilter base, int maxCount) {
    this.base = base;
    this.maxCount = maxCount;
  }

  @Override
  public boolean accept(@NotNull ObjectKey commitId) {
    if (count >= maxCount || base != null && !base.accept(commitId)) {
      return false;
    }
    count++;
    return true;
  }

  @Override
  public boolean isDone() {
    return count >= maxCount || base != null && base.isDone();
  }
}
