/*
 * Holds two layout flags, either read from a settings store (both default false) or given to
 * create without a store; apply copies another layout's flags into this one's store.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arrangement of the main window's views: a chosen one, or the stored one it is applied to.
 */
public final class PerspectiveLayout {

    @Nullable
    private final SettingsStore store;
    private final boolean compact;
    private final boolean workingTree;

    PerspectiveLayout(@NotNull SettingsStore store) {
        this(store, store.getBoolean("layout.compact", false), store.getBoolean("layout.workingTree", false));
    }

    private PerspectiveLayout(@Nullable SettingsStore store, boolean compact, boolean workingTree) {
        this.store = store;
        this.compact = compact;
        this.workingTree = workingTree;
    }

    @NotNull
    public static PerspectiveLayout create(boolean compact, boolean workingTree) {
        return new PerspectiveLayout(null, compact, workingTree);
    }

    public void apply(@NotNull PerspectiveLayout layout) {
        // Throws NullPointerException on a layout made by create; this object's own flags stay as
        // read at construction, and only the store changes.
        Preconditions.checkNotNull(store).setBoolean("layout.compact", layout.compact);
        store.setBoolean("layout.workingTree", layout.workingTree);
    }
}
