/*
 * Places controls row by row through a LayoutBuilder, keeping the next free column in the current
 * row. Single controls, separators and spacers take one column each, and a label with its field
 * takes two. newRow moves the builder on and starts again at column 0.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LinkPanel {

  private final Composite parent;
  private final LayoutBuilder builder;
  /**
   * Next free column in the builder's current row.
   */
  private int column;

  private LinkPanel(@NotNull Composite parent) {
    this.parent = parent;
    this.builder = LayoutBuilder.create(parent);
  }

  @NotNull
  public static LinkPanel create(@NotNull Composite parent) {
    return new LinkPanel(parent);
  }

  public void add(@NotNull Control control) {
    builder.add(control, builder.row(), column++);
  }

  public void add(@NotNull Control control, @NotNull Alignment alignment) {
    builder.add(control, builder.row(), column++, alignment, Alignment.BEGIN);
  }

  /**
   * A null label leaves its column empty, but two columns are still used, so fields line up with
   * labelled ones.
   */
  public void add(@Nullable Control label, @NotNull Control field) {
    if (label != null) {
      builder.add(label, builder.row(), column);
    }
    builder.add(field, builder.row(), column + 1);
    column += 2;
  }

  public void addField(@NotNull LabeledTextField field) {
    add(field.getLabel(), field.getControl());
  }

  public void addSeparator() {
    // Fills its cell in both directions so the vertical line spans the row height.
    builder.add(new Label(parent, SWT.SEPARATOR | SWT.VERTICAL), builder.row(), column++, Alignment.FILL, Alignment.FILL);
  }

  public void addSpacer() {
    column++;
  }

  public void newRow() {
    builder.newRow();
    column = 0;
  }

  /**
   * Returns the builder in use, so later add calls still change the layout it holds.
   */
  @NotNull
  public LayoutBuilder build() {
    return builder;
  }
}
