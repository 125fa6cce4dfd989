package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits the first filter takes until it is done, then those the second one takes.
 */
final class ChainFilter implements ObjectFilter {
  @NotNull private final ObjectFilter first;
  @NotNull private final ObjectFilter second;

  ChainFilter(@NotNull ObjectFilter first, @NotNull ObjectFilter second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean accept(@NotNull ObjectKey commitId) {
    return !first.isDone() ? first.accept(commitId) : second.accept(commitId);
  }

  @Override
  public boolean isDone() {
    return first.isDone() && second.isDone();
  }
}
