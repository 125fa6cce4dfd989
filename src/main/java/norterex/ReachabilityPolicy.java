/*
 * Contract for deciding whether a set of object ids is available in a repository, in a plain, a
 * tree-aware and a lenient form. It also holds a shared presence check, a wrapper that limits
 * delegation, and two shared instances.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface ReachabilityPolicy {
    boolean check(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws RepoException;
    boolean checkOpt(@NotNull Set<ObjectKey> ids, boolean treeObject, @NotNull Repository3 repo) throws RepoException;
    boolean checkLenient(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws RepoException;

    /**
     * Stops at the first id the repository lacks, passing a null kind to hasObject; an empty set
     * returns true.
     */
    static boolean allPresent(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws LookupException {
        for (ObjectKey id : ids) {
            if (!repo.hasObject(id, null)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The returned policy forwards only check to the delegate; the other two checks fall back to
     * allPresent.
     */
    static ReachabilityPolicy wrap(@NotNull ReachabilityPolicy delegate) {
        return new NoTreesPolicy(delegate);
    }

    /**
     * Shared stateless instances; DEFAULT is what callers get without choosing a policy.
     */
    ReachabilityPolicy NONE = new NullReachabilityPolicy();
    ReachabilityPolicy DEFAULT = new PromisorFetchPolicy();
}
