/*
 * Resolves a ref to an object key and reports the head ref; either result may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Lookup {
    @Nullable
    ObjectKey lookupObject(@NotNull Ref2 ref2);

    @Nullable
    Ref2 getHeadRef() throws LookupException;
}
