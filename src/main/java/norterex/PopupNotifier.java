/*
 * Shows info or warning balloons on the composite's shell, pointing into the composite, and does
 * nothing while switched off or once the composite is disposed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolTip;
import org.jetbrains.annotations.NotNull;

/**
 * Shows notices as balloons over a window, unless it is switched off.
 */
public final class PopupNotifier {
  private final boolean enabled;

  public PopupNotifier(boolean enabled) {
    this.enabled = enabled;
  }

  public void showInfo(@NotNull String text, int timeout, @NotNull PopupPosition position, @NotNull Composite composite) {
    show(SWT.ICON_INFORMATION, text, timeout, position, composite);
  }

  public void showWarning(@NotNull String text, int timeout, @NotNull PopupPosition position, @NotNull Composite composite) {
    show(SWT.ICON_WARNING, text, timeout, position, composite);
  }

  private void show(int icon, @NotNull String text, int timeout, @NotNull PopupPosition position, @NotNull Composite composite) {
    if (!enabled || composite.isDisposed()) {
      return;
    }
    final ToolTip tip = new ToolTip(composite.getShell(), SWT.BALLOON | icon);
    tip.setMessage(text);
    final Point size = composite.getSize();
    // The balloon is horizontally centred, at a quarter of the height for TOP_HALF: on a 400x200
    // composite it points at (200, 50), converted to display coordinates.
    tip.setLocation(composite.toDisplay(size.x / 2, position == PopupPosition.TOP_HALF ? size.y / 4 : size.y / 2));
    // A timeout of zero or less leaves closing to the balloon's own auto-hide; otherwise the timer
    // disposes it after that many milliseconds.
    tip.setAutoHide(timeout <= 0);
    tip.setVisible(true);
    if (timeout > 0) {
      composite.getDisplay().timerExec(timeout, tip::dispose);
    }
  }
}
