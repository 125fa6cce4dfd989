/*
 * Two bit sets indexed by entry ordinal. markAdded always sets the added bit, and sets the
 * modified bit only when asked. Example: markAdded(e, false) for ordinal 5 makes isMarked(e,
 * false) true and isMarked(e, true) false.
 */
package norterex;

import java.util.BitSet;

class ModifiedSet
{
    private final BitSet added;
    private final BitSet modified;

    protected ModifiedSet(final int size) {
        // BitSet grows on demand, so size is only the starting capacity.
        this.added = new BitSet(size);
        this.modified = new BitSet(size);
    }

    protected void markAdded(final IndexEntry entry, final boolean modify) {
        final int ordinal = entry.getOrdinal();
        this.added.set(ordinal);
        if (modify) {
            this.modified.set(ordinal);
        }
    }

    protected boolean isMarked(final IndexEntry entry, final boolean isModified) {
        final int ordinal = entry.getOrdinal();
        return isModified ? this.modified.get(ordinal) : this.added.get(ordinal);
    }
}
