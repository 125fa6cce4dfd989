package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits both filters take; the second filter is asked only about those the first takes.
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
    return first.accept(commitId) && second.accept(commitId);
  }

  @Override
  public boolean isDone() {
    return first.isDone() || second.isDone();
  }
}
