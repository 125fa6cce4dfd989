package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Takes the commits either filter takes; both are asked about every commit, so each counts all it takes.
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
    final boolean byExtra = extra.accept(commitId);
    return main.accept(commitId) || byExtra;
  }

  @Override
  public boolean isDone() {
    return main.isDone() && extra.isDone();
  }
}
