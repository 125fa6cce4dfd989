package norterex;

import java.util.Arrays;

/**
 * The lines of a pane with their state: from which neighbour pane a line differs, and whether it is mapped from the
 * selection in another pane.
 */
final class LineModel {

  static final int LEFT = 1;
  static final int RIGHT = 2;
  static final int SELECTED = 4;

  private int[] marks = new int[0];

  int getMarks(int line) {
    return line < marks.length ? marks[line] : 0;
  }

  void clear(int mark, int lineCount) {
    marks = Arrays.copyOf(marks, lineCount);
    for (int i = 0; i < lineCount; i++) {
      marks[i] &= ~mark;
    }
  }

  /**
   * Marks lines {@code [start, end)} as mapped from the selection, and no others.
   */
  void select(int start, int end) {
    for (int i = 0; i < marks.length; i++) {
      marks[i] = i >= start && i < end ? marks[i] | SELECTED : marks[i] & ~SELECTED;
    }
  }

  void mark(int mark, int start, int end) {
    for (int i = start; i < Math.min(end, marks.length); i++) {
      marks[i] |= mark;
    }
  }
}
