/*
 * Each builder writes to exactly one target, a menu or a tool bar, fixed by the constructor used.
 * add creates a push item that runs the action and copies its enabled state, then keeps that state
 * in step through a change listener on the action. addSeparator writes to the same target.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills a menu or a tool bar with actions: each item runs its action and is enabled with it.
 */
public final class MenuBuilder {

  @Nullable
  private final Menu menu;
  @Nullable
  private final ToolBar toolBar;

  public MenuBuilder(@NotNull Menu menu) {
    this.menu = menu;
    this.toolBar = null;
  }

  public MenuBuilder(@NotNull ToolBar toolBar) {
    this.menu = null;
    this.toolBar = toolBar;
  }

  public void add(@NotNull AbstractAction action) {
    final Item item;
    if (menu != null) {
      final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
      menuItem.addListener(SWT.Selection, event -> action.run());
      menuItem.setEnabled(action.isEnabled());
      // The listener is registered on the action and can outlive the item, so it checks for
      // disposal before touching the widget.
      action.addChangeListener(property -> {
        if (!menuItem.isDisposed()) {
          menuItem.setEnabled(action.isEnabled());
        }
      });
      item = menuItem;
    }
    else {
      // This branch runs only when menu is null, which means the tool-bar constructor was used and
      // toolBar is set.
      final ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
      toolItem.addListener(SWT.Selection, event -> action.run());
      toolItem.setEnabled(action.isEnabled());
      // Only tool items take the action's tool tip.
      toolItem.setToolTipText(action.getToolTipText());
      action.addChangeListener(property -> {
        if (!toolItem.isDisposed()) {
          toolItem.setEnabled(action.isEnabled());
        }
      });
      item = toolItem;
    }
    // The text is read once when the item is added; the listeners update only the enabled state. A
    // null text becomes empty.
    item.setText(Strings.nullToEmpty(action.getText()));
  }

  public void addSeparator() {
    if (menu != null) {
      new MenuItem(menu, SWT.SEPARATOR);
    }
    else {
      new ToolItem(toolBar, SWT.SEPARATOR);
    }
  }
}
