/*
 * Holds whether the theme is dark, fixed at construction.
 */
package norterex;

public final class ThemeSettings {
    private final boolean dark;

    public ThemeSettings(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }
}
