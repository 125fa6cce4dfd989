/*
 * Finds the middle snake of a bidirectional diff. Forward and reverse paths are extended one edit
 * step at a time until they meet on a diagonal. The overlapping segment is then recorded in the
 * shared SnakeRecorder, and an odd or even cost value is returned. Once step reaches maxDepth, the
 * search stops waiting for an overlap and records the point that made the most progress in either
 * direction. Both paths are reseeded on each call, and the canceller is checked before every
 * diagonal advance.
 */
package norterex;

class MiddleSnakeFinder {
  private final ForwardEditPath forward;
  private final ReverseEditPath reverse;
  private final SnakeRecorder result;
  private final int maxDepth;
  private final CancellationCheck canceller;

  public MiddleSnakeFinder(int lengthA, int lengthB, int maxDepth, CancellationCheck canceller) {
    this.maxDepth = maxDepth;
    this.canceller = canceller;

    forward = new ForwardEditPath(lengthA, lengthB);
    reverse = new ReverseEditPath(lengthA, lengthB);
    result = new SnakeRecorder();
  }


  public SnakeRecorder getResult() {
    return result;
  }


  public int findMiddleSnake(DiffSequences sequence) throws OperationCancelledException {
    result.reset();

    forward.advanceCurrent(sequence);
    reverse.advanceCurrent(sequence);

    final int lengthA = sequence.lengthA();
    final int lengthB = sequence.lengthB();

    // The sign of delta sets the scan direction; for example, A = 7 and B = 4 give delta 3, so
    // forward diagonals are scanned from step downward.
    final int delta = lengthA - lengthB;
    final boolean lengthASeemsLonger = (delta >= 0);

    // Bounds the outer loop to half the total length, rounded up; for example, 7 + 4 = 11 gives 6.
    final int maxCost = (int)Math.ceil(0.5 * (lengthA + lengthB));

    for (int step = 0; step <= maxCost; step++) {
      // Forward path
      int minCost = Integer.MAX_VALUE, maxCost2 = Integer.MIN_VALUE;
      for (int k = (lengthASeemsLonger ? step : -step);
           lengthASeemsLonger ? k >= -step : k <= step;
           k += lengthASeemsLonger ? -2 : 2) {
        minCost = Math.min(minCost, k);
        maxCost2 = Math.max(maxCost2, k);

        canceller.checkCancelled();
        forward.advance(sequence, step, k);

        // An overlap counts only on diagonals within delta ± (step - 1), and only where the
        // forward x has reached the reverse x.
        if (withinRange(delta, k, step) && forwardReached(k)) {
          recordSnake(result, forward, k);
          return 2 * step - 1;
        }

        // Stop when the path has left the grid
        final boolean cantAdvance = forward.furthestY(k) > lengthB || forward.furthestX(k) > lengthA;
        if (cantAdvance) {
          break;
        }
      }

      // Reverse path
      int minCostB = Integer.MAX_VALUE, maxCostB = Integer.MIN_VALUE;
      // Reverse diagonals are centred on delta; for example, delta 3 and step 2 cover 1 to 5.
      int start = (lengthASeemsLonger ? -step : step) + delta;
      int end = lengthASeemsLonger ? (step + delta) : (-step + delta);
      for (int k = start; lengthASeemsLonger ? k <= end : k >= end; k += lengthASeemsLonger ? 2 : -2) {
        minCostB = Math.min(minCostB, k);
        maxCostB = Math.max(maxCostB, k);

        canceller.checkCancelled();
        reverse.advance(sequence, step, k);

        if (withinRadius(k, step) && forwardReached(k)) {
          recordSnake(result, reverse, k);
          return 2 * step;
        }

        final boolean cantAdvance = reverse.furthestY(k) < 0 || reverse.furthestX(k) < 0;
        if (cantAdvance) {
          break;
        }
      }

      // The ranges from the current step feed the fallback search.
      if (step >= maxDepth) {
        return resolveOverlap(sequence, step, delta, minCost, maxCost2, minCostB, maxCostB);
      }
    }

    // Not expected to be reached
    Preconditions2.checkTrue(false);
    return 0;
  }

  private boolean forwardReached(int k) {
    return forward.furthestX(k) >= reverse.furthestX(k);
  }


  /**
   * In each direction, picks the diagonal with the highest cost and records a zero-length snake at
   * the better point. Ties go to the reverse point, which returns the even value.
   */
  private int resolveOverlap(DiffSequences sequence, int step, int delta, int fwdLower, int fwdUpper, int backLower, int backUpper) {
    final int forwardDirection = (delta >= 0 ? -1 : 1);
    final int forwardK = findBestDiagonal(fwdLower, fwdUpper, forwardDirection, forward);

    final int backwardDirection = (delta >= 0 ? 1 : -1);
    final int backwardK = findBestDiagonal(backLower, backUpper, backwardDirection, reverse);


    if (forward.cost(forwardK) > reverse.cost(backwardK)) {
      final int forwardX = forward.furthestX(forwardK);
      final int forwardY = forward.furthestY(forwardK);

      result.record(forwardX, forwardY, forwardX, forwardY);
      return 2 * step - 1;
    }

    final int reverseX = reverse.furthestX(backwardK);
    final int reverseY = reverse.furthestY(backwardK);

    if (reverseX < 0 || reverseY < 0) {
      reverse.debugDump(sequence, -step + delta, step + delta);
    }

    result.record(reverseX, reverseY, reverseX, reverseY);
    return 2 * step;
  }


  /**
   * Scans every second diagonal from the end chosen by the sign of delta. Only a strictly greater
   * cost wins, so among equal costs the first one scanned is kept. If no cost exceeds 0, beginDiag
   * is returned. For example, costs 3, 5 and 5 on diagonals -2, 0 and 2, scanned upward, give 0.
   */
  private static int findBestDiagonal(int beginDiag, int endDiag, int delta, EditPathBase path) {
    int best = 0, bestDiag = beginDiag;
    for (int diag = (delta > 0 ? beginDiag : endDiag);
         delta > 0 ? diag <= endDiag : diag >= beginDiag;
         diag += (delta > 0 ? +2 : -2)) {
      final int cost = path.cost(diag);
      if (cost > best) {
        bestDiag = diag;
        best = cost;
      }
    }
    return bestDiag;
  }


  private static void recordSnake(SnakeRecorder result, EditPathBase path, int diagonal) {
    // Taking the min and max orders the start and end whatever the direction; for example, start
    // (5,3) and end (3,1) are recorded as (3,1) to (5,3).
    result.record(Math.min(path.furthestX(diagonal), path.getSnakeStartX()),
            Math.min(path.furthestY(diagonal), path.getSnakeStartY()),
            Math.max(path.furthestX(diagonal), path.getSnakeStartX()),
            Math.max(path.furthestY(diagonal), path.getSnakeStartY())
    );
  }


  private static boolean withinRange(int base, int diagonal, int step) {
    // For example, base 3 and step 2 accept diagonals 2 to 4.
    return diagonal >= base - (step - 1) && diagonal <= base + (step - 1);
  }


  private static boolean withinRadius(int diagonal, int radius) {
    return diagonal >= -radius && diagonal <= radius;
  }
}
