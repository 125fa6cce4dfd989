/*
 * Maps a theme key to one of the display's system colours; only the three keys in the table have a
 * colour of their own.
 */
package norterex;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * A colour of the theme by its key.
 */
public final class ThemeColor {

  private static final Map<String, Integer> SYSTEM_COLORS = Map.of("table.auxiliary.foregroundDark", SWT.COLOR_DARK_GRAY,
                                                                        "graph.aheadBehindForeground", SWT.COLOR_DARK_GREEN,
                                                                        "graph.aheadBehindDimmedForeground", SWT.COLOR_DARK_GRAY);

  @NotNull
  private final String key;

  public ThemeColor(@NotNull String key) {
    this.key = key;
  }

  @NotNull
  Color getColor(@NotNull Display display) {
    // Any other key falls back to the list foreground. The colours belong to the display, so
    // callers do not dispose them.
    return display.getSystemColor(SYSTEM_COLORS.getOrDefault(key, SWT.COLOR_LIST_FOREGROUND));
  }
}
