/*
 * Colour contract: per-line colours for a line range of a model, which may be null, plus one
 * colour per control.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

public interface ColorProvider {
  @Nullable
  Color[] getColors(int start, int end, LineModel lineModel);

  Color colorFor(Control control);
}
