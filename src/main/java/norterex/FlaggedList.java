/*
 * Pairs a list with an enabled flag. It stores the list reference as given, so later changes to
 * that list show through getItems.
 */
package norterex;

import java.util.List;

public final class FlaggedList<T> {
    private final List<T> items;
    private final boolean enabled;

    public FlaggedList(List<T> items, boolean enabled) {
        this.items = items;
        this.enabled = enabled;
    }

    public List<T> getItems() {
        return this.items;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
