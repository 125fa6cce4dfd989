package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Fills the window's content in place of the repository view's panels.
 */
public interface LayoutCallback {
  void layout(@NotNull Composite panel);
}
