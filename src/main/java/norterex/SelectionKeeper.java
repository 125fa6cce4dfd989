package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Carries a table's selection over to new rows.
 */
public final class SelectionKeeper {
  private SelectionKeeper() {
  }

  /**
   * @return the new rows with the key of a row selected before
   */
  @NotNull
  public static <T> Set<T> restoreSelection(@NotNull List<T> oldRows, @NotNull Set<T> oldSelection, @NotNull List<T> newRows, boolean nearest,
                                            @NotNull Function<T, Object> key) {
    final Set<Object> keys = new LinkedHashSet<>();
    for (T row : oldSelection) {
      keys.add(key.apply(row));
    }
    final Set<T> selection = new LinkedHashSet<>();
    for (T row : newRows) {
      if (keys.contains(key.apply(row))) {
        selection.add(row);
      }
    }
    return selection;
  }
}
