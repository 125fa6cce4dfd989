/*
 * Compares two hunks, with optional neighbouring hunks passed along, and chains two such
 * comparisons so that the second decides only when the first favours neither hunk.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RangeOrder {
  boolean isBetter(@NotNull Hunk first, @NotNull Hunk second, @Nullable Hunk before, @Nullable Hunk after);

  static RangeOrder combine(RangeOrder first, RangeOrder second) {
    return (current, candidate, before, after) -> {
      // The first order prefers the candidate
      if (first.isBetter(current, candidate, before, after)) {
        return true;
      }

      // The first order prefers the current one
      if (first.isBetter(candidate, current, before, after)) {
        return false;
      }

      // Undecided by the first order, ask the second one
      return second.isBetter(current, candidate, before, after);
    };
  }

  /**
   * For example, current beginning at (3,5) and candidate at (3,6) gives true, because beginB
   * grows.
   */
  static final RangeOrder advancesFirst = (current, candidate, before, after) -> (candidate.beginA() > current.beginA() || candidate.beginB() > current.beginB());
  /**
   * One larger total is enough, even if the other total shrinks.
   */
  static final RangeOrder advancesSecond = (current, candidate, before, after) -> (candidate.totalA() > current.totalA() || candidate.totalB() > current.totalB());
  /**
   * Totals decide first, and begin positions break ties only when neither hunk wins on totals.
   */
  static final RangeOrder advancesSecondThenFirst = combine(RangeOrder.advancesSecond, RangeOrder.advancesFirst);
}
