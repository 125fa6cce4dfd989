package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The font of the text components: a monospace font of the system font's size.
 */
public final class TextComponentSettings {

  private Font font;

  @NotNull
  public Font get() {
    ThreadChecker.checkUiThread();
    if (font == null || font.isDisposed()) {
      final Display display = ThreadChecker.getDisplay();
      font = new Font(display, "Monospace", display.getSystemFont().getFontData()[0].getHeight(), SWT.NORMAL);
      display.disposeExec(font::dispose);
    }
    return font;
  }
}
