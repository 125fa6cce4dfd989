/*
 * Replaces every line of both lists with an integer id shared across the two lists, so that equal
 * text gives equal ids. Line comparisons in either list or between them are then int comparisons.
 */
package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class LineSequence implements DiffSequences {
  private final int[] linesA;
  private final int[] linesB;

  public LineSequence(@NotNull List<String> linesA, @NotNull List<String> linesB) {
    // Ids are handed out 0, 1, 2… in first-seen order, A before B: A = ["x", "y", "x"], B = ["y",
    // "z"] give [0, 1, 0] and [1, 2].
    final Map<String, Integer> ids = new HashMap<>();
    this.linesA = linesA.stream().mapToInt(line -> ids.computeIfAbsent(line, key -> ids.size())).toArray();
    this.linesB = linesB.stream().mapToInt(line -> ids.computeIfAbsent(line, key -> ids.size())).toArray();
  }

  @Override
  public int lengthA() {
    return linesA.length;
  }

  @Override
  public int lengthB() {
    return linesB.length;
  }

  /**
   * Takes 1-based positions, unlike the 0-based equal* methods below.
   */
  @Override
  public boolean matches(int x, int y) {
    return equalAcross(x - 1, y - 1);
  }

  public boolean equalInA(int first, int second) {
    return linesA[first] == linesA[second];
  }

  public boolean equalInB(int first, int second) {
    return linesB[first] == linesB[second];
  }

  public boolean equalAcross(int indexA, int indexB) {
    return linesA[indexA] == linesB[indexB];
  }
}
