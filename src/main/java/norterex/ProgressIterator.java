/*
 * Each next first reports how many items are done and then shows the item's text. hasNext reports
 * completion once the end is reached. For three items, next reports 0/3, 1/3 and 2/3, and the
 * final hasNext reports 3/3.
 */
package norterex;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Iterates a list and reports on a monitor how far it got.
 */
public final class ProgressIterator implements Iterator<Object> {

    private final List<?> items;
    private final ProgressMonitor monitor;
    private int index;

    public ProgressIterator(@NotNull List<?> items, @NotNull ProgressMonitor monitor) {
        this.items = items;
        this.monitor = monitor;
    }

    @Override
    public boolean hasNext() {
        // This reports on every call at the end, so repeated hasNext calls repeat 3/3.
        if (index == items.size()) {
            monitor.setProgress(index, items.size());
        }
        return index < items.size();
    }

    @Override
    public Object next() {
        monitor.setProgress(index, items.size());
        final Object item = items.get(index++);
        monitor.setText(String.valueOf(item));
        return item;
    }
}
