package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The working-tree state a model keeps from one refresh to the next: the index last read, reused while it is up to date.
 */
final class CacheSettings {
  @Nullable private volatile IndexSnapshot index;

  @Nullable
  IndexSnapshot getIndex() {
    return index;
  }

  void setIndex(@Nullable IndexSnapshot index) {
    this.index = index;
  }
}
