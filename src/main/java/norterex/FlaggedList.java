package norterex;

import java.util.List;

public final class FlaggedList {
    private final List items;
    private final boolean enabled;

    public FlaggedList(List items, boolean enabled) {
        this.items = items;
        this.enabled = enabled;
    }

    public List getItems() {
        return this.items;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
