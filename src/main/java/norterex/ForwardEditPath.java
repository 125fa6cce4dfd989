package norterex;

class ForwardEditPath extends EditPathBase {
  public ForwardEditPath(int lengthA, int lengthB) {
    super(new DiagonalArray(lengthA + lengthB));
  }

  @Override
  protected int selectPath(DiagonalArray diags, int diagonal, int cost) {
    // Check both boundaries, which may prevent
    // us from selecting one of our neighbors
    if (diagonal == -cost ||
            diagonal != cost &&
                    diags.get(diagonal - 1) < diags.get(diagonal + 1)) {
      return diags.get(diagonal + 1);
    }
    return diags.get(diagonal - 1) + 1;
  }

  @Override
  protected int followSnake(DiffSequences sequence, int x, int y) {
    while (x < sequence.lengthA() && y < sequence.lengthB()) {
      if (!sequence.matches(x + 1, y + 1)) {
        break;
      }
      x++;
      y++;
    }
    return x;
  }

  @Override
  protected final void initialize(DiffSequences sequence, DiagonalArray diagonals) {
    // Seed diagonal 1 so that the first step starts at x = 0
    diagonals.set(1, 0);
  }

  @Override
  public int cost(int diagonal) {
    return furthestX(diagonal) + furthestY(diagonal);
  }
}
