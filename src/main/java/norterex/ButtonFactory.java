/*
 * Makes push buttons that mirror an action's text, tooltip, icon and enabled state and run the
 * action when they are clicked.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public final class ButtonFactory {

  private ButtonFactory() {
  }

  @NotNull
  public static Button create(@NotNull AbstractAction action, @NotNull Composite parent) {
    final Button button = new Button(parent, SWT.PUSH);
    // The property name is ignored, and every change copies all four values; a null text shows as
    // empty.
    final Consumer<String> updater = property -> {
      // The action may outlive the button, so changes after disposal are dropped.
      if (button.isDisposed()) {
        return;
      }
      button.setText(action.getText() != null ? action.getText() : "");
      button.setToolTipText(action.getToolTipText());
      button.setImage(action.getIcon());
      button.setEnabled(action.isEnabled());
    };
    // Run once up front, so the button starts with the action's current state.
    updater.accept("");
    action.addChangeListener(updater);
    button.addListener(SWT.Selection, event -> action.run());
    return button;
  }
}
