package norterex;

import java.util.concurrent.Semaphore;

/**
 * Lets one thread at a time through; unlike a lock, any thread may unlock it.
 */
final class Mutex {
  private final Semaphore semaphore;

  /**
   * @param fair whether the waiting threads pass in the order they came
   */
  Mutex(boolean fair) {
    semaphore = new Semaphore(1, fair);
  }

  void lock() {
    semaphore.acquireUninterruptibly();
  }

  void unlock() {
    semaphore.release();
  }
}
