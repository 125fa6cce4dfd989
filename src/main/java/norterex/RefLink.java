/*
 * Ref entry tied to a LocalRemote that records the commit it points at and a peeled ref alongside
 * an optional target. It always reports itself as not direct. getEndpoint narrows the return type
 * to LocalRemote, so callers need no asLocal conversion.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefLink implements RefEntry3 {
    private final Ref2 ref;
    private final LocalRemote endpoint;
    private final Ref2 target;
    private final ObjectKey commit;
    private final Ref2 peeled;

    public RefLink(@NotNull Ref2 ref, @NotNull LocalRemote endpoint,
                   @Nullable Ref2 target,
                   @NotNull ObjectKey commit,
                   @NotNull Ref2 peeled) {
        this.ref = ref;
        this.endpoint = endpoint;
        this.target = target;
        this.commit = commit;
        this.peeled = peeled;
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
        return false;
    }

    @Override
    public String toString() {
        // Prints the ref followed by the target; when there is no target, the text ends in null.
        return this.ref + " " + this.target;
    }

    @Override
    @NotNull
    public LocalRemote getEndpoint() {
        return this.endpoint;
    }

    public ObjectKey getCommit() {
        return this.commit;
    }

    public Ref2 getPeeled() {
        return this.peeled;
    }
}
