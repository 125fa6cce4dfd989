/*
 * Singleton raw Comparator that orders NamedRef2 objects by their ref-name strings through
 * BooleanOrder.compareValues.
 */
package norterex;

import java.util.Comparator;

public class RefNameComparator implements Comparator {
    public static final RefNameComparator INSTANCE = new RefNameComparator();

    private RefNameComparator() {
    }

    public int compareRefNames(NamedRef2 lhs, NamedRef2 rhs) {
        return BooleanOrder.compareValues(lhs.getRefName(), rhs.getRefName());
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Casts both arguments to NamedRef2, so any other type throws ClassCastException.
        return this.compareRefNames((NamedRef2)lhs, (NamedRef2)rhs);
    }
}
