package norterex;

/**
 * How the contents of a diff are prepared.
 */
public final class DiffContentSettings {

  final long maxSafeSize;

  /**
   * @param maxSafeSize the largest content that is decoded and compared in safe mode
   */
  public DiffContentSettings(long maxSafeSize) {
    this.maxSafeSize = maxSafeSize;
  }
}
