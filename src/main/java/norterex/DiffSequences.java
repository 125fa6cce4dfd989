/*
 * Two sequences with their lengths and a position-pair equality test.
 */
package norterex;

public interface DiffSequences {
  int lengthA();
  int lengthB();

  boolean matches(int x, int y);
}
