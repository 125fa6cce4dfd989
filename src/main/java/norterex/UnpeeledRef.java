/*
 * A ref pointing straight at an object id; it is never symbolic, and getPeeledId returns null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class UnpeeledRef extends IdRef {
    public UnpeeledRef(@NotNull String name, @NotNull ObjectKey id) {
        super(name, id);
    }

    @Override
    public boolean isSymbolic() {
        return false;
    }

    @Override
    @Nullable
    public ObjectKey getPeeledId() {
        return null;
    }
}
