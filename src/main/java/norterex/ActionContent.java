package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The frame of a window's content: its actions, registered by id and shown in the window's menu bar, its status line,
 * and its bounds, restored and saved under a key of the window settings.
 */
abstract class ActionContent {

  @Nullable
  private final String stateKey;
  private final InvestigateActions actions;
  private final BaseWindow window;
  private final InvestigateHost host;

  /**
   * @param stateKey the key the window's bounds are kept under, or null for the window's own key
   */
  protected ActionContent(@Nullable String stateKey, @NotNull InvestigateActions actions, @NotNull UiContext context, @NotNull InvestigateController controller,
                          @NotNull BaseWindow window, @NotNull InvestigateHost host) {
    this.stateKey = stateKey;
    this.actions = actions;
    this.window = window;
    this.host = host;
  }

  protected final void registerAction(@NotNull String id, @NotNull AbstractAction action) {
    actions.register(id, action);
  }

  /**
   * Gives the window a menu bar with the registered actions.
   */
  public void attach(@NotNull BaseWindow window) {
    final Shell shell = window.getShell();
    final Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    final MenuItem item = new MenuItem(bar, SWT.CASCADE);
    item.setText("&Investigate");
    final Menu menu = new Menu(item);
    item.setMenu(menu);
    final MenuBuilder builder = new MenuBuilder(menu);
    actions.getActions().forEach(builder::add);
  }

  @NotNull
  public Control createStatusControl(@NotNull Shell shell) {
    return new Label(shell, SWT.NONE);
  }

  public void initialize() {
    final Rectangle bounds = host.getSettings().getWindowSettings().getStore().getBounds(getStateKey());
    if (bounds != null) {
      window.getShell().setBounds(bounds);
    }
    else {
      window.getShell().setSize(900, 600);
    }
  }

  public void saveState() {
    host.getSettings().getWindowSettings().getStore().setBounds(getStateKey(), window.getShell().getBounds());
  }

  @NotNull
  private String getStateKey() {
    return stateKey != null ? stateKey : String.valueOf(window.getShell().getData("windowKey"));
  }
}
