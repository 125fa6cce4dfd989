/*
 * Views a window of both sequences of a DiffSequences as whole sequences, with 1-based positions
 * and inclusive ends; window positions are shifted to positions of the wrapped sequences on each
 * match.
 */
package norterex;

final class SequenceWindow implements DiffSequences {
  private final DiffSequences sequences;
  private int beginA;
  private int endA;
  private int beginB;
  private int endB;

  public SequenceWindow(DiffSequences sequences) {
    this.sequences = sequences;
    // The first window covers both sequences fully, from position 1 to their lengths.
    setWindow(1, sequences.lengthA(), 1, sequences.lengthB());
  }

  public void setWindow(int beginA, int endA, int beginB, int endB) {
    this.beginA = beginA;
    this.endA = endA;
    this.beginB = beginB;
    this.endB = endB;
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

  @Override
  public int lengthA() {
    // Inclusive ends: a window from 3 to 7 has length 5; an end one below the begin gives 0.
    return endA - beginA + 1;
  }

  @Override
  public int lengthB() {
    return endB - beginB + 1;
  }

  @Override
  public boolean matches(int x, int y) {
    // Window position 1 maps to the begin: with beginA 5 and beginB 2, matches(1, 1) compares
    // positions 5 and 2.
    return sequences.matches(beginA + x - 1, beginB + y - 1);
  }
}
