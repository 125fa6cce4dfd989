/*
 * Label cell that paints two overlapping boxes: a left one holding the extra label, filled in the
 * colour resolved for colorKey, and a right one holding a centred slot, an optional fragment and
 * the base label. The slot shows either an equals sign or the style's counts. resolveColor is
 * overridden so the slot's alternate colour is resolved from the pairing of theme value and
 * colorKey. toBadge turns the cell into a CountBadge with the same bounds and end.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComparisonCell extends AbstractLabelCell {
    private final String label;
    private final TreeNode2 colorKey;
    private final boolean useEquals;

    /**
     * The base text goes to the superclass, which passes it back as the text drawn after the slot;
     * label is the separate text painted in the left box.
     */
    public ComparisonCell(@NotNull final TreeNode2 value, @NotNull final String baseLabel, @NotNull String label, @NotNull final TreeNode2 colorKey, @NotNull final CellGrid grid, @Nullable final CellStyle cellData, final int depth, final boolean withEquals) {
        super(value, baseLabel, grid, cellData, depth);
        this.label = label;
        this.colorKey = colorKey;
        useEquals = withEquals;
    }

    @Override
    protected int drawCell(int left, int top, int height, @NotNull CellStyle cellData, org.eclipse.swt.graphics.GC gc, String baseLabel, @Nullable Color bgColor, @Nullable Color color, @Nullable Color altColor, Color fillColor, Font theFont, Font theFont2) {
        // A null style throws IllegalArgumentException naming argument 3.
        if (cellData == null) {
            failNull(5);
        }
        Color keyColor = getColorFor(colorKey);
        // The base label is measured in theFont2 and the left label in theFont; the superclass
        // passes the same font for both.
        gc.setFont(theFont2);
        final int labelWidth = measure(baseLabel, gc);
        final int theFontHeight = gc.getFontMetrics().getHeight();
        gc.setFont(theFont);
        final int width = measure(label, gc);
        final int pathHeight = gc.getFontMetrics().getHeight();
        final String text = "=";
        // Slot content width is that of "=" or of the style's count label, depending on useEquals.
        final int tw = useEquals ? measure("=", gc) : measureLabel(cellData.label);
        int midY = top(top);
        int rectHeight = boxHeight(height);
        final int left0 = left + 2;
        final int left2 = left0 + width + 2;
        // The slot is at least two thirds of the box height, or its content plus 2 pixels each
        // side. Height 18 and content 10 give max(12, 14) = 14.
        final int slotSize = Math.max(2 * rectHeight / 3, 2 + tw + 2);
        final CellFragment ft = hasFragment() ? cellData.fragment : null;
        final int right = left2 + slotSize + 2;
        // With left 0, a 40-pixel label, a 14-pixel slot, a 30-pixel base label and no fragment:
        // left0 2, left2 44, right 60, length 60, right2 92.
        final int length = right + (ft != null ? ft.width() + 4 : 0);
        final int right2 = length + labelWidth + 2;
        // Painting needs all four colours resolved; otherwise only the width is computed and
        // visible keeps its previous value.
        if (bgColor != null && color != null && fillColor != null && keyColor != null) {
            final Color oldBackground = gc.getBackground();
            final Color oldForeground = gc.getForeground();
            try {
                // The left box ends at the slot's right side with the slot filled in the border
                // colour; the right box then starts at left2 and repaints the slot in the
                // alternate colour.
                drawBox(left, left2 + slotSize, midY, rectHeight, bgColor, keyColor, left2, slotSize, null, gc);
                drawBox(left2, right2, midY, rectHeight, bgColor, color, left2, slotSize, altColor, gc);
                if (useEquals) {
                    gc.setForeground(cellData.theme.textColor());
                    drawText(gc, left2 + (slotSize - tw) / 2, top, rectHeight, pathHeight, "=");
                }
                else {
                    drawCounts(left2 + (slotSize - tw) / 2, top + 1, tw, rectHeight, cellData.label, cellData.theme.textColor(), false, false, gc);
                }
                gc.setForeground(fillColor);
                if (ft != null) {
                    ft.draw(right, top, rectHeight, gc);
                }
                // The cell counts as visible when either text reports being drawn visibly.
                visible = drawText(gc, left0, top, rectHeight, pathHeight, label);
                gc.setFont(theFont2);
                visible |= drawText(gc, length, top, rectHeight, theFontHeight, baseLabel);
            }
            finally {
                gc.setBackground(oldBackground);
                gc.setForeground(oldForeground);
            }
        }
        return right2;
    }

    @Override
    @Nullable
    protected Color resolveColor(@NotNull TreeNode2 val, @NotNull ColorTheme theme) {
        if (val == null) {
            failNull(6);
        }
        if (theme == null) {
            failNull(7);
        }
        // Ignores val and resolves the theme value together with colorKey, so getAltColor in the
        // base class yields the pair's colour.
        return theme.resolve(getThemeValue(), colorKey);
    }

    public CountBadge toBadge() {
        // The badge shows its text without counts and shows a count only when useEquals was set;
        // the extra label and colorKey are dropped. Bounds and end are copied, so the badge takes
        // this cell's place before it is repainted.
        CountBadge badge = new CountBadge(getThemeValue(), getText(), true, null, null, getGrid(), getCellData(), getDepth(), useEquals);
        badge.setBounds(getLeft(), getHeight());
        badge.setEnd(getEnd());
        return badge;
    }

    @SuppressWarnings("ConstantConditions")
    private static void failNull(final int id) {
        final String text = "Argument %s for @NotNull parameter must not be null";
        final Object[] args;
        switch (id) {
            case 0:
            default:
                args = new Object [] { "0" };
                break;
            case 1:
                args = new Object [] { "1" };
                break;
            case 2:
                args = new Object [] { "2" };
                break;
            case 3:
                args = new Object [] { "3" };
                break;
            case 4:
                args = new Object [] { "4" };
                break;
            case 5:
                args = new Object [] { "3" };
                break;
            case 6:
                args = new Object [] { "0" };
                break;
            case 7:
                args = new Object [] { "1" };
                break;
        }
        final String s = String.format(text, args);
        throw new IllegalArgumentException(s);
    }
}
