package norterex;

/**
 * How pull requests are fetched: whether a local ref may be moved to a commit that does not descend from it (a pull
 * request's merge commit is made anew when its base or head moves), and the depth (0: the whole history).
 */
final class FetchPolicy {
  static final FetchPolicy DEFAULT = new FetchPolicy(true, 0);

  final boolean force;
  final int depth;

  FetchPolicy(boolean force, int depth) {
    this.force = force;
    this.depth = depth;
  }
}
