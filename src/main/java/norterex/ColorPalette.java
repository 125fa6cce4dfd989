/*
 * Builds one ColorTable of graph lane colours and a grey default colour, both chosen by whether
 * the theme is dark.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.jetbrains.annotations.NotNull;

/**
 * The lane colours of the graph: sixteen hues around the colour wheel, lighter on a dark theme.
 */
public final class ColorPalette {
    @NotNull private final Color defaultColor;
    @NotNull private final ColorTable colorTable;

    public ColorPalette(@NotNull ThemeSettings theme) {
        final float brightness = theme.isDark() ? 0.95f : 0.7f;
        final Color[] colors = new Color[16];
        for (int i = 0; i < colors.length; i++) {
            // Hues are spaced evenly, 360/16 = 22.5 degrees apart: index 1 gets 22.5 and index 15
            // gets 337.5. All use saturation 0.75 and the theme's brightness.
            colors[i] = new Color(new RGB(i * 360f / colors.length, 0.75f, brightness));
        }
        this.colorTable = new ColorTable(colors);
        this.defaultColor = theme.isDark() ? new Color(192, 192, 192) : new Color(96, 96, 96);
    }

    @NotNull
    public Color getDefaultColor() {
        return defaultColor;
    }

    @NotNull
    public ColorTable getColorTable() {
        return colorTable;
    }
}
