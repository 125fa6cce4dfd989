package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

/**
 * The look of a settings page where it is embedded, e.g. the background of a wizard page.
 */
public final class Style {

  @NotNull
  final Color background;

  public Style(@NotNull Color background) {
    this.background = background;
  }
}
