/*
 * Wraps another policy but forwards only check to it. checkOpt and checkLenient ignore the
 * delegate and the treeObject flag and report, via allPresent, whether every id is already in the
 * repository.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class NoTreesPolicy implements ReachabilityPolicy {

    final ReachabilityPolicy delegate;

    NoTreesPolicy(ReachabilityPolicy delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean check(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repository) throws RepoException {
        return delegate.check(ids, repository);
    }

    @Override
    public boolean checkOpt(@NotNull Set<ObjectKey> ids, boolean treeObject, @NotNull Repository3 repository) throws LookupException {
        return ReachabilityPolicy.allPresent(ids, repository);
    }

    @Override
    public boolean checkLenient(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repository) throws LookupException {
        return ReachabilityPolicy.allPresent(ids, repository);
    }

    @Override
    public String toString() {
        // Includes the delegate's own description, e.g. "no trees (none)" when wrapping NONE.
        return "no trees (" + delegate + ")";
    }
}
