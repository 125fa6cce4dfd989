/*
 * Receives an edit as index ranges beginA to endA and beginB to endB.
 */
package norterex;

public interface EditSink {
  void emit(int beginA, int endA, int beginB, int endB);
}
