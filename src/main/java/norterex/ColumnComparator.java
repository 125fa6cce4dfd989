package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The order of the rows of a table column.
 */
public abstract class ColumnComparator {
  @NotNull final String columnId;

  protected ColumnComparator(@NotNull String columnId) {
    this.columnId = columnId;
  }

  public abstract int compare(@NotNull Object x, @NotNull Object y, boolean duplicatesAllowed);
}
