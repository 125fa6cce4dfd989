/*
 * Holds one recorded pair of points, a start (x, y) and an end (x, y), which record overwrites as
 * a whole and reset sets to the origin.
 */
package norterex;

final class SnakeRecorder {
  private int startX;
  private int startY;
  private int endX;
  private int endY;

  public void reset() {
    record(0, 0, 0, 0);
  }

  public void record(int x1, int y1, int x2, int y2) {
    startX = x1;
    startY = y1;
    endX = x2;
    endY = y2;
  }

  public int startX() {
    return startX;
  }

  public int startY() {
    return startY;
  }

  public int endX() {
    return endX;
  }

  public int endY() {
    return endY;
  }
}
