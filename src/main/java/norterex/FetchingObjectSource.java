/*
 * Loads objects from an ObjectStore and, when a load fails with ConfigException3, asks a
 * ReachabilityPolicy about the key and retries once. The requested kind picks the check: trees use
 * checkOpt with treeObject true, blobs use check, and any other or null kind uses checkLenient. A
 * true result invalidates the store and reloads; false rethrows the original exception.
 */
package norterex;

import java.util.Collections;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FetchingObjectSource implements ObjectSource {

    @NotNull private final ObjectStore delegate;
    @NotNull private final ReachabilityPolicy policy;
    @NotNull private final Repository3 repository;

    public FetchingObjectSource(@NotNull ObjectStore delegate, @NotNull ReachabilityPolicy policy, @NotNull Repository3 repository) {
        this.delegate = delegate;
        this.policy = policy;
        this.repository = repository;
    }

    @SneakyThrows
    @Override
    public @NotNull ObjectData getObject(@NotNull ObjectKey key, @Nullable ObjectKind kind) throws MissingObjectException2, IoFailureException, ConfigException3 {
        try {
            return delegate.load(key, kind);
        } catch (ConfigException3 e) {
            // let the policy make the object available, then load it once more
            delegate.close();
            boolean isMissing;
            try {
                if (kind == ObjectKind.tree) {
                    isMissing = policy.checkOpt(Collections.singleton(key), true, repository);
                } else if (kind == ObjectKind.blob) {
                    isMissing = policy.check(Collections.singleton(key), repository);
                } else {
                    isMissing = policy.checkLenient(Collections.singleton(key), repository);
                }
            } catch (RepoException ex) {
                // Policy failures surface as LookupException; @SneakyThrows lets the declared
                // checked types pass unwrapped.
                throw new LookupException(ex);
            }

            if (isMissing) {
                // A second failure from this load propagates as is, so there is at most one retry
                // per call.
                delegate.invalidate();
                return delegate.load(key, kind);
            }

            // Reached only when the policy returned false; the caller sees the first load's
            // exception, not anything from the policy.
            throw e;
        }
    }

    public @NotNull ObjectStore getDelegate() {
        return delegate;
    }

    public void close() {
        delegate.close();
    }
}
