package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The colours of the repository window by their theme keys.
 */
public final class ViewFormat {
  @NotNull private final Display display;

  public ViewFormat(@NotNull Display display) {
    this.display = display;
  }

  @NotNull
  public Color getColor(@NotNull String key) {
    return new ThemeColor(key).getColor(display);
  }
}
