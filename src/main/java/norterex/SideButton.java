package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

/**
 * A narrow button with a rotated label and a 1 px bar that runs the given action when clicked.
 */
final class SideButton {

    private final Control button;
    private final String label;
    private final Color color;

    @Nullable
    private Point pressPoint;

    /**
     * Constructs a new side button for the given action.
     *
     * @param label    the text drawn rotated on the button
     * @param vertical whether the bar is drawn on the right edge and the text rotated counter-clockwise
     * @param action   the action run on click; its tool tip is shown on the button
     * @param colors   provides the color of the bar
     * @param parent   the composite hosting the button
     */
    public SideButton(String label, boolean vertical, AbstractAction action, ColorProvider colors, Composite parent) {
        this.label = label;
        button = new Composite(parent, SWT.DOUBLE_BUFFERED);
        Accessibility.setAccessibleName("changesSideButton", button);
        Tooltips.setMinimumSize(button, measureLabel());
        Listener listener = event -> {
            switch (event.type) {
                case SWT.MouseDown:
                    pressPoint = pressPointOf(event);
                    break;
                case SWT.MouseUp:
                    if (!isClickOnButton(event)) {
                        pressPoint = null;
                        return;
                    }
                    action.run();
                    break;
                case SWT.Paint:
                    paintLabel(vertical, label, event.gc);
                    break;
                case SWT.Resize:
                    button.redraw();
                    break;
                default:
                    break;
            }
        };
        button.addListener(SWT.MouseDown, listener);
        button.addListener(SWT.MouseUp, listener);
        button.addListener(SWT.Paint, listener);
        button.addListener(SWT.Resize, listener);

        color = colors.colorFor(button);

        button.setToolTipText(action.getToolTipText());
        action.addChangeListener(name -> {
            if (name.equals("ToolTip") || name.equals("Keystroke")) {
                button.setToolTipText(action.getToolTipText());
            }
        });
    }

    /**
     * Returns the implementation of the button.
     */
    public Control getButton() {
        return button;
    }

    private @Nullable Point pressPointOf(Event event) {
        if (event.button != 1) {
            return null;
        }
        return new Point(event.x, event.y);
    }

    private boolean isClickOnButton(Event event) {
        if (pressPoint == null) {
            return false;
        }
        if (event.button != 1 || Geometry.distanceSquared(pressPoint.x, pressPoint.y, event.x, event.y) > 9) {
            return false;
        }
        Point size = button.getSize();
        return Bounds.contains(0L, event.x, size.x) && Bounds.contains(0L, event.y, size.y);
    }

    private Point measureLabel() {
        org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(button);
        Point size;
        try {
            gc.setAntialias(SWT.ON);
            gc.setFont(button.getFont());
            size = gc.stringExtent(label);
        } finally {
            gc.dispose();
        }
        int height = size.y;
        int width = size.x + 4 + height;
        // the text is drawn rotated, so its height becomes the button's width (plus the 1 px bar)
        return new Point(1 + height, 2 + width);
    }

    private void paintLabel(boolean vertical, String label, org.eclipse.swt.graphics.GC gc) {
        if (color.isDisposed()) {
            return;
        }

        Point size = button.getSize();

        // ***** Measure the text

        int m = gc.getFontMetrics().getDescent();
        Point extent = gc.stringExtent(label);
        int height = extent.y;
        int width = extent.x + 4 + height;

        // ***** Draw the bar (1px) on the right (vertical) or left

        int x = vertical ? size.x - 1 : 0;
        gc.setBackground(color);
        gc.fillRectangle(x, 0, 1, size.y);
        gc.setAntialias(SWT.ON);

        // ***** Transform the gc for the triangle and text

        Transform transform = new Transform(gc.getDevice());
        if (vertical) {
            transform.translate(0, (size.y - width) / 2 + extent.x);
            transform.rotate(-90);
        } else {
            transform.translate(height + 2, (size.y - width) / 2);
            transform.rotate(90);
        }

        gc.setTransform(transform);

        // ***** Draw the text

        gc.drawString(label, 0, 0, true);

        // ***** Draw the triangle

        gc.setBackground(gc.getForeground());

        // x of the triangle's apex, placed after the text
        int midi = extent.x + 4 + height / 2;
        gc.fillPolygon(new int[]{
                midi - height / 2, extent.y - m,
                midi + height / 2, extent.y - m,
                midi , 1});

        // ***** Restore the gc

        gc.setTransform(null);
        transform.dispose();
    }
}
