package norterex;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Narrows a table to the items that match its filter field, anew on each change of the field.
 */
public abstract class TableFilter {

  private final FilterOptions options;
  private final ItemTable table;

  protected TableFilter(@NotNull FilterOptions options, @NotNull ItemTable table, @Nullable FilterDecorator extra) {
    this.options = options;
    this.table = table;
  }

  public void install() {
    options.getText().addListener(SWT.Modify, event -> refilter());
  }

  public void refilter() {
    final String filter = getFilterText();
    applyFilter(filter, filter != null && (filter.contains("*") || filter.contains("?")), true, table);
  }

  /**
   * @return the text of the filter field, or null if it is empty
   */
  @Nullable
  public String getFilterText() {
    return Strings.trimToNull(options.getText().getText());
  }

  protected abstract void applyFilter(@Nullable String filter, boolean wildcard, boolean ignoreCase, @NotNull ItemTable table);
}
