package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The submodules selected in the file list.
 */
public final class Selection {
    private final List<SubmoduleItem> items;

    public Selection(@NotNull List<SubmoduleItem> items) {
        this.items = items;
    }

    /**
     * @return the selected item if exactly one is selected
     */
    @Nullable
    public SubmoduleItem getItem() {
        return items.size() == 1 ? items.get(0) : null;
    }

    public boolean matchesAny(@NotNull Set flags) {
        for (SubmoduleItem item : items) {
            if (flags.contains(item.getFlags())) {
                return true;
            }
        }
        return false;
    }
}
