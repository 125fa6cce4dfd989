package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * A text field that also offers a list of values.
 */
public final class ListEditor implements EditorControl {

  private final Combo combo;

  ListEditor(@NotNull Composite parent) {
    combo = new Combo(parent, SWT.DROP_DOWN | SWT.BORDER);
  }

  public void setItems(@NotNull List items, @NotNull String text) {
    combo.removeAll();
    for (Object item : items) {
      combo.add(item.toString());
    }
    combo.setText(text);
  }

  @NotNull
  public String getText() {
    return combo.getText();
  }

  @NotNull
  @Override
  public Combo getControl() {
    return combo;
  }
}
