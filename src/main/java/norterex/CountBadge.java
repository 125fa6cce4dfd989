/*
 * Label cell that paints one box with a leading slot, an optional dot to the left of it, an
 * optional fragment and the label text. In the slot it shows the formatted left and right counts
 * when showCount is set, or the style's count label through drawCounts when only showText is set.
 * The dot's radius and the slot's shift come from scaleForBorder and dotInset, which are public so
 * other code can reproduce the geometry. drawCell returns the right edge whether or not the
 * colours allowed painting.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CountBadge extends AbstractLabelCell {
    /**
     * Enables the dot and, when showCount is off, the style's count label in the slot.
     */
    private final boolean showText;
    private final Integer leftCount;
    private final Integer rightCount;
    /**
     * Takes precedence over showText when choosing what the slot shows.
     */
    private final boolean showCount;

    public CountBadge(@NotNull TreeNode2 value, @NotNull String text, final boolean showText, @Nullable Integer leftCount, @Nullable Integer rightCount, @NotNull CellGrid grid, @Nullable CellStyle cellData, int depth, final boolean showCount) {
        super(value, text, grid, cellData, depth);
        this.showText = showText;
        this.leftCount = leftCount;
        this.rightCount = rightCount;
        this.showCount = showCount;
    }

    @Override
    protected int drawCell(int left, int top, int height, @NotNull CellStyle cellData, org.eclipse.swt.graphics.GC gc, String label, @Nullable Color textColor, @Nullable Color fillColor, @Nullable Color altColor, Color fillColor2, Font theFont, Font theFont2) {
        if (cellData == null) {
            failNull(3);
        }
        gc.setFont(theFont2);
        final int labelWidth = measure(label, gc);
        final int theFontHeight = gc.getFontMetrics().getHeight();
        gc.setFont(theFont);
        final int textHeight = gc.getFontMetrics().getHeight();
        // Left and right counts are formatted separately and joined, left first; when both are
        // null the label stays empty, the width stays 0 and nothing is drawn in the slot.
        String countLabel = "";
        int countWidth = 0;
        if (showCount) {
            if (leftCount != null || rightCount != null) {
                if (leftCount != null) {
                    countLabel = CountLabels.formatLeft(leftCount);
                }
                if (rightCount != null) {
                    countLabel += CountLabels.formatRight(rightCount);
                }
                countWidth = measure(countLabel, gc);
            }
        }
        else if (showText) {
            countWidth = measureLabel(cellData.label);
        }
        int midY = top(top);
        int rectHeight = boxHeight(height);
        // The slot is at least two thirds of the box height, or the count width plus 2 pixels each
        // side: height 21 and a 20-pixel count give max(14, 24) = 24.
        final int slotSize = Math.max(2 * rectHeight / 3, 2 + countWidth + 2);
        // The dot radius is a quarter of the box height when showText is set, else 0. At height 20
        // the radius is 5 and the inset is 8, so the box starts at left + 8.
        final int borderWidth = scaleForBorder(rectHeight, showText);
        final int left2 = left + dotInset(borderWidth);
        final CellFragment ft = hasFragment() ? cellData.fragment : null;
        final int right2 = left2 + slotSize + 2;
        final int width = right2 + (ft != null ? ft.width() + 4 : 0);
        // The label starts after the slot, plus the fragment and 4 pixels when there is one; the
        // cell's right edge is 2 pixels past the label.
        final int right3 = width + labelWidth + 2;
        if (textColor != null && fillColor != null && fillColor2 != null) {
            final Color oldBackground = gc.getBackground();
            final Color oldForeground = gc.getForeground();
            try {
                drawBox(left2, right3, midY, rectHeight, textColor, fillColor, left2, slotSize, altColor, gc);
                if (borderWidth > 0) {
                    drawDot(borderWidth, left2, midY, rectHeight, altColor != null ? altColor : textColor, gc);
                    // drawDot leaves the background set to the dot colour, so this fills the
                    // slot's left half in that colour and squares off its rounded corners next to
                    // the dot.
                    gc.fillRectangle(left2, midY, slotSize / 2, rectHeight + 1);
                }
                if (showCount) {
                    if (countLabel.length() > 0) {
                        gc.setForeground(cellData.theme.textColor());
                        drawText(gc, left2 + (slotSize - countWidth) / 2, top, rectHeight, textHeight, countLabel);
                    }
                }
                else if (showText) {
                    drawCounts(left2 + (slotSize - countWidth) / 2, top + 1, countWidth, rectHeight, cellData.label, cellData.theme.textColor(), leftCount, rightCount, gc);
                }
                gc.setForeground(fillColor2);
                if (ft != null) {
                    ft.draw(right2, top, rectHeight, gc);
                }
                gc.setFont(theFont2);
                // Only the label text decides visibility here; counts and fragment do not affect
                // it.
                visible = drawText(gc, width, top, rectHeight, theFontHeight, label);
            }
            finally {
                gc.setBackground(oldBackground);
                gc.setForeground(oldForeground);
            }
        }
        return right3;
    }

    /**
     * Paints a filled circle of radius size, centred vertically in the box, with its left edge at
     * left - dotInset(size). With size 5 and left 100 the circle spans x 92 to 102. Size 0 draws
     * nothing, and the GC colours are left set to foreground.
     */
    public static void drawDot(int size, int left, int top, int rectHeight, Color foreground, org.eclipse.swt.graphics.GC gc) {
        if (size == 0) {
            return;
        }
        gc.setForeground(foreground);
        gc.setBackground(foreground);
        final int inset = dotInset(size);
        final int y = top + rectHeight / 2;
        final int diam = 2 * size;
        gc.drawOval(left - inset, y - size, diam, diam);
        gc.fillOval(left - inset, y - size, diam, diam);
    }

    /**
     * Truncates a quarter of the height: 22 gives 5, and any height below 4 gives 0, which turns
     * the dot off.
     */
    public static int scaleForBorder(int height, boolean drawText) {
        if (!drawText) {
            return 0;
        }
        return (int) (height / 4.);
    }

    /**
     * Integer arithmetic, min(5s/3, 2s - 2): size 1 gives 0, size 3 gives min(5, 4) = 4, size 5
     * gives min(8, 8) = 8.
     */
    public static int dotInset(int size) {
        if (size == 0) {
            return 0;
        }
        return Math.min(5 * size / 3, 2 * size - 2);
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
                args = new Object [] { "5" };
                break;
            case 3:
                args = new Object [] { "3" };
                break;
        }
        final String s = String.format(text, args);
        throw new IllegalArgumentException(s);
    }
}
