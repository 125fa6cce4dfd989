/*
 * Tracks, for one search direction of a diagonal-based diff, the furthest x reached on each
 * diagonal, where diagonal k holds the points with x - y = k. Subclasses decide how a step's start
 * point is taken from neighbouring diagonals, how a run of matches is followed and how the array
 * is seeded. advanceCurrent must seed the array before any advance call. Each advance picks a
 * start, remembers it as the snake start, slides along matches and stores the end x.
 */
package norterex;

abstract class EditPathBase {
  private final DiagonalArray diagonals;
  private int snakeStartX;
  private int snakeStartY;

  protected abstract int selectPath(DiagonalArray diagonals, int diagonal, int step);
  protected abstract int followSnake(DiffSequences sequence, int startX, int startY);
  protected abstract void initialize(DiffSequences sequence, DiagonalArray diagonals);
  public abstract int cost(int diagonal);

  protected EditPathBase(DiagonalArray diagonals) {
    this.diagonals = diagonals;
  }

  public final int furthestX(int diagonal) {
    return diagonals.get(diagonal);
  }


  public final int furthestY(int diagonal) {
    // Derived from x - y = k; for example, diagonal 2 with x = 5 gives y = 3.
    return diagonals.get(diagonal) - diagonal;
  }


  public final int getSnakeStartX() {
    return snakeStartX;
  }


  public final int getSnakeStartY() {
    return snakeStartY;
  }


  public final void advance(DiffSequences sequence, int step, int diagonal) {
    // Select starting point
    int x = selectPath(diagonals, diagonal, step);
    int y = x - diagonal;
    // The start is saved before the snake is followed, so callers can span the snake from its
    // start to its stored end.
    snakeStartX = x;
    snakeStartY = y;

    // Follow common path
    x = followSnake(sequence, x, y);

    diagonals.set(diagonal, x);
  }


  public final void advanceCurrent(DiffSequences sequence) {
    initialize(sequence, diagonals);
  }


  /**
   * Builds a text grid with lengthB + 1 rows: row 0 is all dots and the other rows are stars after
   * a leading dot. The furthest point of each diagonal in the range is marked with a digit, and
   * points that fall outside the grid are skipped.
   */
  public final void debugDump(DiffSequences sequence, int beginDiag, int endDiag) {
    // Initialize graph buffer
    StringBuilder[] buffer = new StringBuilder[sequence.lengthB() + 1];
    for (int y = 0; y < buffer.length; y++) {
      buffer[y] = new StringBuilder(sequence.lengthA() + 1);
      buffer[y].append('.');

      for (int x = 0; x < sequence.lengthA(); x++) {
        boolean in = y >= 1 && y <= sequence.lengthB();
        buffer[y].append(in ? '*' : '.');
      }
    }

    // Fill in the diagonals...
    for (int diagonal = beginDiag; diagonal <= endDiag; diagonal++) {
      int x = furthestX(diagonal);
      int y = furthestY(diagonal);

      if (x < 0 || y < 0 || y >= buffer.length || x >= buffer[y].length()) {
        continue;
      }

      // Always gives one digit; for example, diagonal -11 gives -2, which is shown as '2'.
      String padded = String.valueOf(Math.abs(diagonal % 9));
      buffer[y].setCharAt(x, padded.charAt(0));
    }
  }
}
