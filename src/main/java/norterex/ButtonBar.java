/*
 * A horizontal, vertically centred row of SWT controls. Buttons are made from actions, and check
 * boxes, spacers and existing buttons can be added. The order of the children is the order shown.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

public final class ButtonBar extends Composite {

  private static final int GAP = 10;

  private final RowLayout layout = new RowLayout(SWT.HORIZONTAL);

  public ButtonBar(@NotNull Composite parent) {
    super(parent, SWT.NONE);
    layout.center = true;
    setLayout(layout);
  }

  @NotNull
  public Button addCheckBox(@NotNull String text) {
    final Button button = new Button(this, SWT.CHECK);
    button.setText(text);
    return button;
  }

  @NotNull
  public Button addButton(@NotNull AbstractAction action, @NotNull ButtonRole role) {
    final Button button = ButtonFactory.create(action, this);
    if (role == ButtonRole.CANCEL) {
      // Moving a cancel button to the bottom of the child order puts it last in the row.
      button.moveBelow(null);
    }
    return button;
  }

  @NotNull
  public ButtonBar add(@NotNull Button button) {
    // Takes the button from its current parent and puts it last.
    button.setParent(this);
    button.moveBelow(null);
    return this;
  }

  @NotNull
  public ButtonBar spaced() {
    // Sets the space between every pair of children, not just the next one.
    layout.spacing = GAP;
    return this;
  }

  @NotNull
  public ButtonBar gap() {
    // An empty label, GAP pixels wide, gives a one-off space at this point.
    final Label spacer = new Label(this, SWT.NONE);
    spacer.setLayoutData(new RowData(GAP, SWT.DEFAULT));
    return this;
  }

  @NotNull
  public Control getControl() {
    return this;
  }
}
