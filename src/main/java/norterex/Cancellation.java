package norterex;

/**
 * Tells long work that its result is no longer wanted.
 */
interface Cancellation {
  /**
   * Polled by the work itself; nothing is interrupted, so long loops must check it.
   */
  boolean isCancelled();
}
