package norterex;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/**
 * The context menu of a view of the repository window: its actions in groups, each enabled as the action is when the
 * menu opens; an action without text shows its description.
 */
final class ActionMenus {
  private ActionMenus() {
  }

  @SafeVarargs
  static void install(@NotNull Control control, @NotNull Collection<AbstractAction>... groups) {
    final Menu menu = new Menu(control);
    menu.addListener(SWT.Show, event -> {
      for (MenuItem item : menu.getItems()) {
        item.dispose();
      }
      for (Collection<AbstractAction> group : groups) {
        if (!group.isEmpty() && menu.getItemCount() > 0) {
          new MenuItem(menu, SWT.SEPARATOR);
        }
        for (AbstractAction action : group) {
          final MenuItem item = new MenuItem(menu, SWT.PUSH);
          item.setText(String.valueOf(action.getText() != null ? action.getText() : action.getToolTipText()));
          item.setEnabled(action.isEnabled());
          item.addListener(SWT.Selection, e -> action.run());
        }
      }
    });
    control.setMenu(menu);
  }
}
