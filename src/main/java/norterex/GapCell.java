/*
 * Cell that paints only the style's fragment and occupies the fragment width plus 4 pixels; it is
 * created with depth Integer.MAX_VALUE.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class GapCell extends Cell {
    public GapCell(@NotNull CellGrid grid) {
        super(grid, Integer.MAX_VALUE);
    }

    @Override
    public int drawCell(int left, int top, int cellHeight, boolean flush, CellStyle cellData, org.eclipse.swt.graphics.GC gc) {
        if (flush) {
            left += 4;
        }
        setBounds(left, cellHeight);
        // Requires a non-null style with a non-null fragment; this cell has no fallback.
        CellFragment ct = cellData.fragment;
        ct.draw(left, top, cellHeight, gc);
        final int right = left + ct.width() + 4;
        setEnd(right);
        return right;
    }
}
