package norterex;

/**
 * The counts of commits a branch has that its tracked branch lacks (ahead) and the other way round (behind).
 */
public final class CountLabels {
  private CountLabels() {
  }

  public static String formatLeft(int ahead) {
    return "\u2191" + ahead;
  }

  public static String formatRight(int behind) {
    return "\u2193" + behind;
  }
}
