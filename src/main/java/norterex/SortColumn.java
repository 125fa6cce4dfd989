package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The column a table is ordered by.
 */
public final class SortColumn {

  @NotNull
  final String title;
  final boolean descending;

  public SortColumn(@NotNull String title, boolean descending) {
    this.title = title;
    this.descending = descending;
  }
}
