/*
 * Wraps a read-only drop-down combo whose items are the texts of a list of objects. The list and
 * the combo's items share their indexes, so selecting by object and reading the selection both map
 * through the list index. Listeners hear each user selection.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A read-only combo box of objects, labelled by {@link #getText(Object)}.
 */
public abstract class ComboViewerBase implements EditorControl {

  private final Combo combo;
  private final List<Object> input = new ArrayList<>();

  protected ComboViewerBase(@Nullable String toolTip, @NotNull Composite parent) {
    combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
    combo.setToolTipText(toolTip);
  }

  @NotNull
  protected abstract String getText(@NotNull Object element);

  public void setInput(@NotNull List<?> elements) {
    // The list and the combo's items are refilled together so that index i of one stays index i of
    // the other.
    input.clear();
    input.addAll(elements);
    combo.removeAll();
    for (Object element : elements) {
      combo.add(getText(element));
    }
    // Selects the first element; on an empty list SWT ignores the index, which leaves nothing
    // selected.
    combo.select(0);
  }

  public void setSelection(@Nullable Object element) {
    final int index = input.indexOf(element);
    if (index >= 0) {
      combo.select(index);
    } else {
      combo.deselectAll();
    }
  }

  @Nullable
  public Object getSelection() {
    final int index = combo.getSelectionIndex();
    return index >= 0 ? input.get(index) : null;
  }

  public void addListener(@NotNull EditorListener listener) {
    combo.addListener(SWT.Selection, event -> listener.editorChanged(this));
  }

  @NotNull
  @Override
  public Combo getControl() {
    return combo;
  }
}
