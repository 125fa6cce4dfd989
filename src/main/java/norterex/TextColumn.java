/*
 * A table column whose subclasses supply only getText. Rendering appends that text, with null
 * shown as empty. Sorting compares the two items' texts and passes the result with the ascending
 * flag to BooleanOrder.applyOrder.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A column that shows a text per item and orders by it.
 */
public abstract class TextColumn<T> extends AbstractTableColumn<T> {

  protected TextColumn(@NotNull String title) {
    super(title);
  }

  public abstract String getText(@NotNull T item);

  @Override
  protected final void renderRepository(@NotNull T item, @NotNull TableCell cell) {
    cell.append(Strings.nullToEmpty(getText(item)));
  }

  @Override
  public int compare(@NotNull T item1, @NotNull T item2, boolean ascending) {
    return BooleanOrder.applyOrder(BooleanOrder.compareValues(getText(item1), getText(item2)), ascending);
  }
}
