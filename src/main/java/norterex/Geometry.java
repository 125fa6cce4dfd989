/*
 * Static int helpers for screen coordinates: the squared distance of two points, which needs no
 * square root, and the largest of three values.
 */
package norterex;

/**
 * Arithmetic on screen coordinates.
 */
public final class Geometry {

  private Geometry() {
  }

  public static int distanceSquared(int x1, int y1, int x2, int y2) {
    final int dx = x2 - x1;
    final int dy = y2 - y1;
    return dx * dx + dy * dy;
  }

  public static int max(int a, int b, int c) {
    return Math.max(a, Math.max(b, c));
  }
}
