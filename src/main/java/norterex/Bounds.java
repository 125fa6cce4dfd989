package norterex;

public final class Bounds {

  private Bounds() {
  }

  public static boolean between(long min, long value, long max) {
    return value >= min && value <= max;
  }
}
