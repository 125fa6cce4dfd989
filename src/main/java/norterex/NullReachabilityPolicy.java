/*
 * Policy whose three checks all reduce to allPresent, so each one reports whether every given id
 * is already in the repository. An empty id set yields true.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class NullReachabilityPolicy implements ReachabilityPolicy {

    @Override
    public boolean check(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repository) throws LookupException {
        return ReachabilityPolicy.allPresent(ids, repository);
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
        // This string is what NoTreesPolicy embeds when it wraps this policy.
        return "none";
    }
}
