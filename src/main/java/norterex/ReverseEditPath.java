/*
 * Runs the edit-path search backward: it starts at the end of both sequences, follows matching
 * pairs toward the start, and measures cost as the distance from a diagonal's furthest point to
 * both ends.
 */
package norterex;

final class ReverseEditPath extends EditPathBase {
  private int diagonalOffset;
  private int lengthA;
  private int lengthB;

  public ReverseEditPath(int lengthA, int lengthB) {
    super(new DiagonalArray(lengthA + lengthB));
  }

  @Override
  protected int selectPath(DiagonalArray diags, int k, int cost) {
    // Check both boundaries, which may prevent
    // us from selecting one of our neighbors
    if (k - diagonalOffset == cost || k - diagonalOffset != -cost &&
        diags.get(k + 1) > diags.get(k - 1)) {
      return diags.get(k - 1);
    }
    return diags.get(k + 1) - 1;
  }

  @Override
  protected int followSnake(DiffSequences sequence, int x, int y) {
    while (x > 0 && y > 0) {
      if (!sequence.matches(x, y)) {
        break;
      }
      x--;
      y--;
    }
    return x;
  }

  @Override
  protected void initialize(DiffSequences sequence, DiagonalArray diagonals) {
    lengthA = sequence.lengthA();
    lengthB = sequence.lengthB();
    diagonalOffset = lengthA - lengthB;

    // Start from the end point of both sequences
    diagonals.setOffset(diagonalOffset);
    diagonals.set(diagonalOffset - 1, lengthA);
  }


  @Override
  public int cost(int diagonal) {
    return lengthA - furthestX(diagonal) + lengthB - furthestY(diagonal);
  }
}
