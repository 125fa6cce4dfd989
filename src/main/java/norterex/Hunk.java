/*
 * Describes one diff region as a fixed tag and begin and end positions on side A and side B.
 * Static helpers copy, shift and compare these regions. The ends are inclusive: beginA 3 and endA
 * 5 make totalA 5 - 3 + 1 = 3. The positions change only through shift.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Hunk {
  private final int tag;
  private int beginA;
  private int endA;
  private int beginB;
  private int endB;

  public Hunk(int tag, int beginA, int endA, int beginB, int endB) {
    this.tag = tag;
    this.beginA = beginA;
    this.endA = endA;
    this.beginB = beginB;
    this.endB = endB;
  }

  @NotNull
  public static Hunk copy(@NotNull Hunk hunk) {
    return new Hunk(hunk.tag, hunk.beginA, hunk.endA, hunk.beginB, hunk.endB);
  }

  /**
   * Moves both sides by the same delta in place. For example, delta 2 turns A 3..5 and B 4..6 into
   * A 5..7 and B 6..8. Every holder of the same Hunk sees the change, so use copy first when the
   * original has to stay.
   */
  public static void shift(@NotNull Hunk hunk, int delta) {
    hunk.beginA += delta;
    hunk.endA += delta;
    hunk.beginB += delta;
    hunk.endB += delta;
  }

  /**
   * Compares the four positions only; two hunks with different tags but equal ranges count as the
   * same.
   */
  public static boolean sameRange(@NotNull Hunk first, @NotNull Hunk second) {
    return first.beginA == second.beginA && first.endA == second.endA
           && first.beginB == second.beginB && first.endB == second.endB;
  }

  public int tag() {
    return tag;
  }

  public int beginA() {
    return beginA;
  }

  public int endA() {
    return endA;
  }

  public int beginB() {
    return beginB;
  }

  public int endB() {
    return endB;
  }

  public int totalA() {
    return endA - beginA + 1;
  }

  public int totalB() {
    return endB - beginB + 1;
  }
}
