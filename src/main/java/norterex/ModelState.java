package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a {@link GraphModel} shows: its model, the roots the graph is to be built from and, after extendGraph, the
 * number of commits to load beyond the model's graph.
 */
final class ModelState {
  @NotNull final GraphState model;
  @NotNull final GraphRoots roots;
  final int limit;

  @NotNull
  static ModelState of(@NotNull GraphState model, @NotNull GraphRoots roots) {
    return new ModelState(model, roots, 0);
  }

  @NotNull
  static ModelState extended(@NotNull GraphState model, @NotNull GraphRoots roots, int limit) {
    return new ModelState(model, roots, limit);
  }

  private ModelState(@NotNull GraphState model, @NotNull GraphRoots roots, int limit) {
    this.model = model;
    this.roots = roots;
    this.limit = limit;
  }
}
