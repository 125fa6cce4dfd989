package norterex;

/**
 * A count that lambdas can raise.
 */
final class Counter {
  private int count;

  Counter() {
    this(0);
  }

  Counter(int count) {
    this.count = count;
  }

  void increment() {
    count++;
  }

  void update(int value) {
    count = value;
  }

  int get() {
    return count;
  }
}
