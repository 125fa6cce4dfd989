/*
 * Wraps an editable SWT drop-down combo, optionally with a label before it. setItems replaces the
 * offered values and the text, and onChange reports the text on each modification.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field that also offers a list of values.
 */
public final class ListEditor implements EditorControl {

  @Nullable
  private final Label label;
  private final Combo combo;

  /**
   * Without a label; getLabel then returns null.
   */
  ListEditor(@NotNull Composite parent) {
    label = null;
    combo = new Combo(parent, SWT.DROP_DOWN | SWT.BORDER);
  }

  /**
   * With a label before the field.
   */
  public ListEditor(@NotNull String label, @NotNull Composite parent) {
    this.label = new Label(parent, SWT.NONE);
    this.label.setText(label + ":");
    combo = new Combo(parent, SWT.DROP_DOWN | SWT.BORDER);
  }

  /**
   * Each item is shown by its toString(); a null text empties the field.
   */
  public void setItems(@NotNull List items, @Nullable String text) {
    combo.removeAll();
    for (Object item : items) {
      combo.add(item.toString());
    }
    combo.setText(text != null ? text : "");
  }

  @NotNull
  public String getText() {
    return combo.getText();
  }

  /**
   * Selects characters start to end of the field's text, not an entry of the list.
   */
  public void select(int start, int end) {
    combo.setSelection(new Point(start, end));
  }

  /**
   * Each call adds another listener; earlier ones stay.
   */
  public void onChange(@NotNull Consumer<String> listener) {
    combo.addListener(SWT.Modify, event -> listener.accept(combo.getText()));
  }

  @Nullable
  Label getLabel() {
    return label;
  }

  @NotNull
  @Override
  public Combo getControl() {
    return combo;
  }
}
