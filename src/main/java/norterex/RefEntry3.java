/*
 * Common view of a ref entry: the ref itself, an optional target and endpoint, and whether the
 * entry is direct.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RefEntry3 {
    @NotNull
    Ref2 getRef();

    @Nullable
    Ref2 getTarget();

    @Nullable
    Endpoint getEndpoint();

    boolean isDirect();
}
