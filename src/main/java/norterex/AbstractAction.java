/*
 * Holds an action's text, tooltip, icon and enabled flag, and notifies listeners with the name of
 * each property that changes: Text, ToolTip, Icon or Enabled. run performs the action only while
 * isEnabled holds, which subclasses may extend with their own conditions. update reports Enabled
 * so listeners query it again.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractAction {

  /**
   * Copy-on-write, so a listener added while an event is being fired does not disturb that loop.
   */
  private final List<Consumer<String>> changeListeners = new CopyOnWriteArrayList<>();
  private String text;
  private String description;
  private Image icon;
  private boolean enabled = true;

  protected AbstractAction() {
    this(null);
  }

  protected AbstractAction(@Nullable String text) {
    this.text = text;
  }

  @NotNull
  public static AbstractAction create(@NotNull String text, @NotNull Runnable runnable) {
    return new AbstractAction(text) {
      @Override
      protected void perform() {
        runnable.run();
      }
    };
  }

  protected abstract void perform();

  public final void run() {
    if (isEnabled()) {
      perform();
    }
  }

  protected boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    // Fires Enabled even when the value is unchanged.
    this.enabled = enabled;
    update();
  }

  public final void update() {
    fireChanged("Enabled");
  }

  @Nullable
  public String getText() {
    return text;
  }

  public void setText(@Nullable String text) {
    this.text = text;
    fireChanged("Text");
  }

  @Nullable
  public String getToolTipText() {
    return description;
  }

  public void setDescription(@Nullable String description) {
    this.description = description;
    fireChanged("ToolTip");
  }

  @Nullable
  public Image getIcon() {
    return icon;
  }

  public void setIcon(@Nullable Image icon) {
    this.icon = icon;
    fireChanged("Icon");
  }

  public void addChangeListener(@NotNull Consumer<String> listener) {
    changeListeners.add(listener);
  }

  private void fireChanged(@NotNull String property) {
    for (Consumer<String> listener : changeListeners) {
      listener.accept(property);
    }
  }
}
