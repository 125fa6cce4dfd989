/*
 * Keeps one int per diagonal in 2*radius+1 slots centred on a movable offset, so only diagonals
 * within radius of the offset can be stored or read.
 */
package norterex;

class DiagonalArray {
  private final int[] values;
  private final int radius;
  private int offset;

  public DiagonalArray(int radius) {
    this.radius = radius;
    values = new int[1 + 2 * radius];
  }

  public void set(int diagonal, int value) {
    if (DiffDivider.debugChecks) {
      Preconditions2.checkTrue(-radius + offset <= diagonal && diagonal <= radius + offset);
    }
    // The slot is radius - offset + diagonal; with radius 3 and offset 2, diagonal -1 maps to slot
    // 0.
    values[radius - offset + diagonal] = value;
  }


  public int get(int diagonal) {
    if (DiffDivider.debugChecks) {
      Preconditions2.checkTrue(-radius + offset <= diagonal && diagonal <= radius + offset);
    }

    int value = values[radius - offset + diagonal];

    if (DiffDivider.debugChecks) {
      Preconditions2.checkTrue(value != Integer.MAX_VALUE);
    }

    return value;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }
}
