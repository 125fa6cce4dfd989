/*
 * Static helpers that compare longs, ints and nullable strings, and flip a result for descending
 * order.
 */
package norterex;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Comparisons for the table columns, ascending or descending.
 */
public final class BooleanOrder {

  /**
   * Case-insensitive; null first.
   */
  public static final Comparator<String> DEFAULT = BooleanOrder::compareValues;

  private BooleanOrder() {
  }

  public static int compare(long a, long b) {
    return Long.compare(a, b);
  }

  public static int compareInts(int a, int b) {
    return Integer.compare(a, b);
  }

  /**
   * Case-insensitive; null first.
   */
  public static int compareValues(@Nullable String a, @Nullable String b) {
    if (a == null || b == null) {
      // Nulls sort first: (null, "x") gives -1, ("x", null) gives 1, and two nulls give 0.
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    return String.CASE_INSENSITIVE_ORDER.compare(a, b);
  }

  public static int applyOrder(int comparison, boolean ascending) {
    // Negating swaps the order: 1 from an ascending compare becomes -1.
    return ascending ? comparison : -comparison;
  }
}
