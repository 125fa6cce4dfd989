package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits the extra filter takes and, of the others, those the main filter takes: the commits the extra
 * filter takes don't count against the main filter's maximum.
 */
final class CompositeFilter implements ObjectFilter {
  @NotNull private final ObjectFilter main;
  @NotNull private final ObjectFilter extra;

  CompositeFilter(@NotNull ObjectFilter main, @NotNull ObjectFilter extra) {
    this.main = main;
    this.extra = extra;
  }

  @Override
  public boolean accept(@NotNull ObjectKey commitId) {
    return extra.accept(commitId) || main.accept(commitId);
  }

  @Override
  public boolean isDone() {
    return main.isDone() && extra.isDone();
  }
}
