package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A column of an {@link ItemTable}: its title, how it shows an item, and how it orders two.
 */
public abstract class AbstractTableColumn<T> {

  @NotNull
  private final String title;

  protected AbstractTableColumn(@NotNull String title) {
    this.title = title;
  }

  @NotNull
  public final String getTitle() {
    return title;
  }

  protected abstract void renderRepository(@NotNull T item, @NotNull TableCell cell);

  public abstract int compare(@NotNull T item1, @NotNull T item2, boolean ascending);
}
