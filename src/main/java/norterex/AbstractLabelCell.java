/*
 * Base for grid cells that paint a text label inside a rounded box coloured from a theme node. The
 * public drawCell shifts the cell in flush mode, records its bounds, picks a text colour from the
 * node's enabled state, then passes the display text and the resolved border, fill and alternate
 * colours to the subclass's abstract drawCell. The right edge that call returns becomes the cell's
 * end. The colour getters read the CellStyle given at construction and return null when it is
 * null. The static drawBox and drawTag helpers are shared with subclasses and outside callers.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractLabelCell extends Cell {
    private final TreeNode2 theme;
    private final String text;
    private final CellStyle cellData;
    /**
     * Set by subclasses from what drawText reports while painting; draw(TableCell) appends the raw
     * text only when this is true.
     */
    protected boolean visible;

    /**
     * Fills, then outlines, a rounded rectangle from left to right, with the fill one pixel taller
     * than the outline. The corner radius is 4 below a height of 24 and 6 otherwise. A positive
     * markupWidth also fills a rounded strip from markupLeft, in markupColor or in borderColor
     * when that is null. The GC's colours are left changed.
     */
    protected static void drawBox(int left, int right, int top, int rectHeight, Color borderColor, Color fillColor, int markupLeft, int markupWidth, @Nullable Color markupColor, org.eclipse.swt.graphics.GC gc) {
        int round = rectHeight < 24 ? 4 : 6;
        gc.setBackground(fillColor);
        gc.setForeground(borderColor);
        gc.fillRoundRectangle(left, top, right - left, rectHeight + 1, round, round);
        gc.drawRoundRectangle(left, top, right - left, rectHeight, round, round);
        if (markupWidth > 0) {
            gc.setBackground(markupColor != null ? markupColor : borderColor);
            gc.fillRoundRectangle(markupLeft, top, markupWidth, rectHeight + 1, round, round);
        }
    }

    /**
     * Returns left + 2 + name width + 2 whether or not anything is painted: a 30-pixel name at
     * left 10 gives 44. The box and text are painted only when both colours are non-null. The text
     * starts at left + 3, and only the foreground colour is restored afterwards.
     */
    public static int drawTag(int left, int top, int height, org.eclipse.swt.graphics.GC gc, String name, @Nullable Color borderColor, @Nullable Color fillColor, Color textColor, int font) {
        final int nameWidth = measure(name, gc, font);
        final int nameHeight = gc.getFontMetrics().getHeight();
        final int labelLeft = left + 2 + 1;
        final int width = left + 2 + nameWidth + 2;
        if (borderColor != null && fillColor != null) {
            final int top2 = top(top);
            final int height1 = boxHeight(height);
            drawBox(left, width, top2, height1, borderColor, fillColor, 0, 0, null, gc);
            final Color oldForeground = gc.getForeground();
            try {
                gc.setForeground(textColor);
                drawText(gc, labelLeft, top, height1, nameHeight, name, font);
            }
            finally {
                gc.setForeground(oldForeground);
            }
        }
        return width;
    }

    /**
     * cellData may be null; the colour getters then return null, and the subclasses' painting
     * checks skip drawing.
     */
    protected AbstractLabelCell(@NotNull TreeNode2 theme, @NotNull String text, @NotNull CellGrid grid, @Nullable CellStyle cellData, int depth) {
        super(grid, depth);
        this.theme = theme;
        this.text = text;
        this.cellData = cellData;
    }

    /**
     * Draws the label in its box: the border in the node's colour, the box in the fill, the slot in the node's light colour, the text
     * in the theme's (grey for a disabled node).
     */
    @Override
    public int drawCell(int left, int top, int cellHeight, boolean flush, @NotNull CellStyle cellData, org.eclipse.swt.graphics.GC gc) {
        // Flush mode moves the cell 4 pixels right before its bounds are recorded, so the stored
        // left edge includes the shift.
        if (flush) {
            left += 4;
        }
        setBounds(left, cellHeight);
        final Font font = gc.getFont();
        // The text colour comes from the style passed in, not from the stored field that the other
        // colours use; a disabled node draws in the system dark grey.
        final Color textColor = isEnabled() ? cellData.theme.textColor() : gc.getDevice().getSystemColor(org.eclipse.swt.SWT.COLOR_DARK_GRAY);
        // The same font is passed for both font arguments, so subclasses measure label and base
        // text in one font on this path.
        final int end = drawCell(left, top, cellHeight, cellData, gc, getDisplayText(), getBaseColor(), getFillColor(), getAltColor(), textColor, font, font);
        setEnd(end);
        return end;
    }

    /**
     * Implementations paint and return the cell's right edge in pixels; null colour arguments mean
     * no painting, but the width is still returned.
     */
    protected abstract int drawCell(int left, int top, int height, @NotNull CellStyle cellData, org.eclipse.swt.graphics.GC gc, String label, @Nullable Color textColor,
                                    @Nullable Color fillColor, @Nullable Color altColor, Color fillColor2, Font theFont, Font theFont2);

    @Nullable
    protected final Color getBaseColor() {
        return getColorFor(theme);
    }

    @Nullable
    protected final Color getColorFor(TreeNode2 key) {
        return cellData != null
            ? cellData.theme.resolve(getGrid(), key, cellData.state)
            : null;
    }

    @Nullable
    protected final Color getAltColor() {
        // Goes through the overridable resolveColor, so a subclass changes what the alternate
        // (slot) colour means.
        return cellData != null ? resolveColor(theme, cellData.theme) : null;
    }

    @Nullable
    protected Color resolveColor(@NotNull TreeNode2 val, @NotNull ColorTheme theme) {
        if (val == null) {
            failNull(3);
        }
        if (theme == null) {
            failNull(4);
        }
        return theme.resolve(val, null);
    }

    @Nullable
    protected final Color getFillColor() {
        return cellData != null ? cellData.theme.getFill() : null;
    }

    @NotNull
    public final TreeNode2 getThemeValue() {
        TreeNode2 value = theme;
        if (value == null) {
            failNull(5);
        }
        return value;
    }

    protected final String getText() {
        return text;
    }

    @NotNull
    protected final String getDisplayText() {
        // Hidden nodes show with a "~ " prefix; this string is what drawCell hands to subclasses
        // to paint.
        final String s = theme.isVisible() ? text : "~ " + text;
        if (s == null) {
            failNull(6);
        }
        return s;
    }

    protected final boolean isEnabled() {
        return theme.isEnabled();
    }

    @Nullable
    protected final CellStyle getCellData() {
        return cellData;
    }

    public final void draw(TableCell cell) {
        // The theme node gets the first chance to render into the table cell; when it reports
        // handling it, nothing else is appended.
        if (theme.draw(cell)) {
            return;
        }
        if (visible) {
            cell.append(text);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private static void failNull(final int id) {
        final String text;
        switch (id) {
            case 5:
            case 6:
                text = "@NotNull method must not return null";
                break;
            default:
                text = "Argument %s for @NotNull parameter must not be null";
                break;
        }
        final Object[] args;
        switch (id) {
            case 1:
                args = new Object [] { "1" };
                break;
            case 2:
                args = new Object [] { "2" };
                break;
            case 3:
                args = new Object [] { "0" };
                break;
            case 4:
                args = new Object [] { "1" };
                break;
            case 5:
            case 6:
                args = new Object[0];
                break;
            default:
                args = new Object [] { "0" };
                break;
        }
        final String s = String.format(text, args);
        final RuntimeException e;
        switch (id) {
            case 5:
            case 6:
                e = new IllegalStateException(s);
                break;
            default:
                e = new IllegalArgumentException(s);
                break;
        }
        throw e;
    }
}
