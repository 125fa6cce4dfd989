/*
 * Looks up colours by index and wraps around the array, so with 16 colours index 17 gives colour
 * 1.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class ColorTable {
    @NotNull private final Color[] colors;

    ColorTable(@NotNull Color[] colors) {
        this.colors = colors;
    }

    @NotNull
    public Color get(int index) {
        return colors[index % colors.length];
    }
}
