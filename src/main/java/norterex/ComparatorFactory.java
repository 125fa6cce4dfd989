/*
 * Builds comparators that order items by a text label.
 */
package norterex;

import java.util.Comparator;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public final class ComparatorFactory {

  private ComparatorFactory() {
  }

  @NotNull
  public static <T> Comparator<T> byLabel(@NotNull Function<? super T, String> label) {
    // The comparison ignores case, so "alpha" sorts before "Beta", which plain String order would
    // reverse.
    return Comparator.comparing(label, String.CASE_INSENSITIVE_ORDER);
  }
}
