package norterex;

/**
 * How a dependent refresh runs: in which round of the refreshers after a model refresh, the first being 0.
 */
final class RefreshOptions {
  final int iteration;

  RefreshOptions(int iteration) {
    this.iteration = iteration;
  }
}
