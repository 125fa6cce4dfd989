/*
 * Emits the matching runs between two sequences by recursive division: the finder locates a middle
 * snake in the current window, the part before it is divided, the snake is emitted, then the part
 * after it is divided. One SequenceWindow is narrowed in place for each recursive call and
 * restored afterwards, so every emit converts coordinates against the window they were computed
 * in.
 */
package norterex;

public class DiffDivider {
  public static final boolean debugChecks = BuildInfo.isDebug();
  private final DiffSequences sequences;
  private final EditSink sink;
  private final MiddleSnakeFinder finder;

  public DiffDivider(DiffSequences sequences, EditSink sink, int maxDepth,
                     CancellationCheck canceller) {
    Preconditions2.checkTrue(maxDepth >= 2);
    this.sequences = sequences;
    this.sink = sink;
    finder = new MiddleSnakeFinder(
            sequences.lengthA(),
            sequences.lengthB(),
            maxDepth,
            canceller
    );
  }


  public void run() throws OperationCancelledException {
    divide(new SequenceWindow(sequences));
  }

  private void divide(SequenceWindow window) throws OperationCancelledException {
    // Nothing to do when either side is empty
    int totalA = window.lengthA();
    int totalB = window.lengthB();
    if (totalA < 1 || totalB < 1) {
      return;
    }

    // Search for cost and matching snake
    int cost = finder.findMiddleSnake(window);
    if (cost <= 0) {
      // No differences: the whole window matches
      emitRange(window, 1, totalA, 1, totalB);
      return;
    }

    int snakeX = finder.getResult().startX();
    int snakeY = finder.getResult().startY();

    int rightX = finder.getResult().endX();
    int rightY = finder.getResult().endY();

    // One-line cases
    if (cost == 1) {
      // With cost 1 exactly one line differs, and it is skipped between the two emitted runs: B's
      // line snakeY for an addition, A's line snakeX for a removal.
      if (totalB == totalA + 1) {
        // Lines added
        emitRange(window, 1, snakeX, 1, snakeY - 1);
        emitRange(window, snakeX + 1, rightX, snakeY + 1, rightY);
      } else if (totalA == totalB + 1) {
        // Lines removed
        emitRange(window, 1, snakeX - 1, 1, snakeY);
        emitRange(window, snakeX + 1, rightX, snakeY + 1, rightY);
      } else {
        // Cannot happen for cost 1
        Preconditions2.checkTrue(false);
      }
      return;
    }

    // Recurse, re-using starts & ends of provided window
    final int startA = window.beginA();
    final int startB = window.beginB();
    final int endA = window.endA();
    final int endB = window.endB();

    // Snake coordinates are relative to the full window, so it is widened again before the snake
    // is emitted; the finally block leaves the caller's window intact even if cancellation is
    // thrown mid-recursion.
    try {
      // Divide left part of window first
      window.setWindow(startA, startA + snakeX - 1, startB, startB + snakeY - 1);
      divide(window);

      // Emit the middle snake, then divide the right part
      window.setWindow(startA, endA, startB, endB);
      emitRange(window, snakeX + 1, rightX, snakeY + 1, rightY);
      window.setWindow(startA + rightX, endA, startB + rightY, endB);
      divide(window);
    } finally {
      // Restore original window
      window.setWindow(startA, endA, startB, endB);
    }
  }

  private void emitRange(SequenceWindow window, int beginA, int endA, int beginB, int endB) {
    // Both ranges must have the same length because they pair matching lines one to one.
    Preconditions2.checkTrue(endA - beginA == endB - beginB);
    if (beginA > endA || beginB > endB) {
      return;
    }

    for (int i = 0; i <= endA - beginA; i++) {
      Preconditions2.checkTrue(window.matches(beginA + i, beginB + i));
    }

    // Turns window-relative 1-based positions into absolute ones, and the sink then gets 0-based
    // bounds; with window.beginA() 5, relative 1 becomes 5 and is emitted as 4.
    beginA += window.beginA() - 1;
    endA += window.beginA() - 1;

    beginB += window.beginB() - 1;
    endB += window.beginB() - 1;

    sink.emit(beginA - 1, endA - 1, beginB - 1, endB - 1);
  }
}
