/*
 * Ref entry that pairs a ref with its Remote, an optional target, dereferenced and intermediate
 * refs, an optional forced setting and a mirror remote. The constructor checks only that a target
 * implies a dereferenced ref and stores every other field as given. Unlike RefLink, whether the
 * entry is direct is set by the caller.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefSpec implements RefEntry3 {
    private final String name;
    private final Ref2 ref;
    private final Remote remote;
    private final Ref2 target;
    private final Ref2 dereferenced;
    private final Ref2 intermediate;
    /**
     * Boxed, so it may be null as well as true or false; callers of getForced must handle null
     * before unboxing.
     */
    private final Boolean forced;
    private final Remote mirror;
    private final boolean direct;

    public RefSpec(@NotNull String name, @NotNull Ref2 ref,
                   @Nullable Remote remote, boolean direct,
                   @Nullable Ref2 target,
                   @Nullable Ref2 dereferenced, @Nullable Ref2 intermediate,
                   @Nullable Boolean forced,
                   @Nullable Remote mirror) {
        // Same as target == null || dereferenced != null. A set target with a null dereferenced
        // ref fails the check, while a null target accepts any dereferenced value.
        Preconditions.checkArgument(!(target != null) || dereferenced != null);
        this.name = name;
        this.ref = ref;
        this.remote = remote;
        this.direct = direct;
        this.target = target;
        this.dereferenced = dereferenced;
        this.intermediate = intermediate;
        this.forced = forced;
        this.mirror = mirror;
    }

    @Override
    @NotNull
    public Ref2 getRef() {
        return this.ref;
    }

    @Override
    @Nullable
    public Ref2 getTarget() {
        return this.target;
    }

    @Override
    public boolean isDirect() {
        return this.direct;
    }

    @Override
    @Nullable
    public Remote getEndpoint() {
        return this.remote;
    }

    @Nullable
    public Boolean getForced() {
        return this.forced;
    }

    @Nullable
    Ref2 getIntermediate() {
        return this.intermediate;
    }

    @Nullable
    public Remote getMirror() {
        return this.mirror;
    }

    @Nullable
    public Ref2 getDereferenced() {
        return this.dereferenced;
    }
}
