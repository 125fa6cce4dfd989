/*
 * Lookup backed by a Repository3. Objects resolve through resolveToCommit, and the head ref is the
 * first element of the index fetched with false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RepoLookupAdapter implements Lookup {
    final Repository3 repo;

    RepoLookupAdapter(Repository3 repo) {
        this.repo = repo;
    }

    @Override
    @Nullable
    public ObjectKey lookupObject(@NotNull Ref2 ref2) {
        return repo.resolveToCommit(ref2);
    }

    @Override
    @Nullable
    public Ref2 getHeadRef() throws LookupException {
        // Casts the index's first field to Ref2 without a check, so any other type there throws
        // ClassCastException.
        return (Ref2) repo.getIndex(false).first;
    }
}
