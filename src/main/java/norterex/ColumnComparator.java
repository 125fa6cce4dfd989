package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The order of the rows of a table column.
 */
public abstract class ColumnComparator {
  /**
   * The column id is accepted but not kept; a subclass that needs it must store it itself.
   */
  protected ColumnComparator(@NotNull String columnId) {
  }

  public abstract int compare(@NotNull Object x, @NotNull Object y, boolean duplicatesAllowed);
}
