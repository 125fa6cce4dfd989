package norterex;

/**
 * A count that lambdas can raise.
 */
final class Counter {
  private int count;

  void increment() {
    count++;
  }

  int get() {
    return count;
  }
}
