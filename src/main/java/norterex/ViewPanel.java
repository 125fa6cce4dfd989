package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * What the panels of the repository window share: their control, its context menu of actions (toolbar actions, menu
 * actions, added ones), and listeners of changes of the selection and of the focus.
 */
abstract class ViewPanel {
  private final List<Runnable> changeListeners = new ArrayList<>();
  private final List<AbstractAction> actions = new ArrayList<>();
  @NotNull private Collection<AbstractAction> toolbar = List.of();
  @NotNull private Collection<AbstractAction> menu = List.of();

  @NotNull
  public abstract Control getControl();

  public void addChangeListener(@NotNull Runnable listener) {
    changeListeners.add(listener);
  }

  void fireChanged() {
    for (Runnable listener : changeListeners) {
      listener.run();
    }
  }

  public void addFocusListener(@NotNull Runnable listener) {
    getControl().addListener(SWT.FocusIn, event -> listener.run());
  }

  public void addAction(@NotNull AbstractAction action) {
    if (!actions.contains(action)) {
      actions.add(action);
      installMenu();
    }
  }

  public void setActions(@NotNull Collection<AbstractAction> toolbar, @NotNull Collection<AbstractAction> menu) {
    this.toolbar = toolbar;
    this.menu = menu;
    installMenu();
  }

  public void setActions(@NotNull Collection<AbstractAction> actions) {
    setActions(actions, List.of());
  }

  private void installMenu() {
    ActionMenus.install(getMenuControl(), toolbar, menu, actions);
  }

  /**
   * @return the control the context menu belongs to
   */
  @NotNull
  Control getMenuControl() {
    return getControl();
  }

  public void setFocus() {
    getControl().setFocus();
  }

  public void dispose() {
    getControl().dispose();
  }
}
