/*
 * Lookup backed by an ObjectIndex, with both calls delegating straight to the index. Its
 * getHeadRef, unlike the interface method, declares no LookupException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ObjectLookupAdapter implements Lookup {
    final ObjectIndex index;

    ObjectLookupAdapter(ObjectIndex index) {
        this.index = index;
    }

    @Override
    public ObjectKey lookupObject(@NotNull Ref2 ref2) {
        return index.objectFor(ref2);
    }

    @Override
    @Nullable
    public Ref2 getHeadRef() {
        return index.getHeadRef();
    }
}
