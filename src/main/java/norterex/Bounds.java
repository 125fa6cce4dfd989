package norterex;

/**
 * Range checks.
 */
public final class Bounds {

  private Bounds() {
  }

  /**
   * @return whether {@code start <= value < end}
   */
  public static boolean contains(long start, int value, int end) {
    return start <= value && value < end;
  }

  public static boolean between(long min, long value, long max) {
    return value >= min && value <= max;
  }
}
