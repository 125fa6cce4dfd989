/*
 * Holds the fonts and colour of the UI for one display: the system font, an italic copy of it for
 * hints, and a system colour for hint text.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class UiTheme {

  private final Display display;
  private final Font hintFont;

  UiTheme(@NotNull Display display) {
    this.display = display;
    final FontData[] data = display.getSystemFont().getFontData();
    for (FontData fontData : data) {
      // ITALIC is added to the existing style bits, so a bold system font becomes bold italic.
      fontData.setStyle(fontData.getStyle() | SWT.ITALIC);
    }
    this.hintFont = new Font(display, data);
    // This font is created here, so it is disposed together with the display.
    display.disposeExec(hintFont::dispose);
  }

  @NotNull
  public Font getDefaultFont() {
    return display.getSystemFont();
  }

  @NotNull
  public Font getHintFont() {
    return hintFont;
  }

  @NotNull
  public Color getHintColor() {
    return display.getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
  }
}
