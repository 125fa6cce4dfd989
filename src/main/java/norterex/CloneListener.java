package norterex;

/**
 * Told when the clone the view waits for has ended.
 */
public interface CloneListener {
  void cloneFinished();
}
