/*
 * Wraps a single SWT check button in a composite that it fills, so the box can take part in editor
 * layouts, styles and hints while callers read from and listen to the button itself.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public final class CheckBox extends Composite implements EditorControl {

  private final Button button;

  public CheckBox(@NotNull String text, @NotNull Composite parent) {
    super(parent, SWT.NONE);
    setLayout(new FillLayout());
    button = new Button(this, SWT.CHECK);
    button.setText(text);
  }

  public CheckBox(@NotNull String text, @NotNull HintSupport hint, @NotNull Composite parent) {
    this(text, parent);
    hint.attach(this);
  }

  @NotNull
  @Override
  public Control getControl() {
    return button;
  }

  public void setStyle(@NotNull Style style) {
    setBackground(style.background);
    button.setBackground(style.background);
  }

  public boolean isSelected() {
    return button.getSelection();
  }

  public void setSelected(boolean selected) {
    // Setting the selection in code doesn't fire SWT.Selection, so the event is sent by hand and
    // change listeners see programmatic changes too; no event is sent when the state is unchanged.
    if (button.getSelection() != selected) {
      button.setSelection(selected);
      button.notifyListeners(SWT.Selection, new Event());
    }
  }

  public void setInput(@NotNull PageContext page) {
    page.addControl(button);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Both the composite and the button are switched, so the button itself shows the enabled
    // state.
    super.setEnabled(enabled);
    button.setEnabled(enabled);
  }

  public void addChangeListener(@NotNull Listener listener) {
    button.addListener(SWT.Selection, listener);
  }
}
