/*
 * Pairs an object index with a ref store built over that same index, and forwards each query to
 * one of the two. openWithOptions builds the index from a Repository3 first, then hands it to
 * RemoteInfo.build through an ObjectLookupAdapter, so ref lookups see the objects this instance
 * holds. Object, head and root queries go to the index. Ref configuration, remote state,
 * resolution and push-target lookups go to the ref store.
 */
package norterex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Repository4 {
    private final ObjectIndex index;
    /**
     * In openWithOptions this store reads objects through the index held in the field above;
     * open() pairs an empty store with an empty index.
     */
    private final RemoteInfo refStore;

    public static Repository4 open() {
        return new Repository4(ObjectIndex.empty(), RemoteInfo.empty());
    }

    @NotNull
    public static RemoteInfo createRefStore(Repository3 repo, @NotNull StoreOptions options,
                                            ObjectIndex index, boolean allowSubmodules)
            throws RepoException {
        RemoteInfo refStore;
        // A bare repository passes null as the work tree, so requireWorkTreeDir is called only
        // when the repository is not bare.
        refStore = RemoteInfo.build(!repo.isBare2() ? repo.requireWorkTreeDir() : null, repo.getConfig2(),
                new ObjectLookupAdapter(index), options, allowSubmodules);
        return refStore;
    }

    public static Repository4 openSimple(Repository3 repo, @NotNull StoreOptions options,
                                         boolean allowBadObjects) throws RepoException {
        // The trailing true allows submodules in the ref store.
        return openWithOptions(repo, options, allowBadObjects, true);
    }

    public static Repository4 openWithOptions(Repository3 repo, @NotNull StoreOptions options,
                                              boolean allowBadObjects, boolean allowSubmodules)
            throws RepoException {
        // The index must exist before the ref store, because createRefStore wraps it in the lookup
        // adapter.
        ObjectIndex index = ObjectIndex.of(repo, allowBadObjects);
        RemoteInfo refStore  = createRefStore(repo, options, index, allowSubmodules);
        return new Repository4(index, refStore);
    }

    /**
     * Returns every ref from getRefs whose resolveRef result equals targetRef. If refs a and b
     * both resolve to targetRef, the result is {a, b}. A ref that resolves to null is never
     * included, since targetRef is non-null.
     */
    public static Set findAliases(@NotNull Ref2 targetRef, @NotNull Repository4 repo) {
        Set aliases = new HashSet();
        Iterator iter = repo.getRefs().iterator();
        while (iter.hasNext()) {
            Ref2 allRef = (Ref2) iter.next();
            Ref2 target = repo.resolveRef(allRef);
            if (Objects.equals(targetRef, target))
                aliases.add(allRef);
        }
        return aliases;
    }

    private Repository4(@NotNull ObjectIndex index,
                        @NotNull RemoteInfo refStore) {
        super();
        this.index = index;
        this.refStore = refStore;
    }

    @NotNull
    public ObjectIndex getIndex() {
        return this.index;
    }

    @NotNull
    public RemoteInfo getRefStore() {
        return this.refStore;
    }

    @Nullable
    public ObjectKey getHead() {
        return this.index.getHeadObject();
    }

    @NotNull
    public ObjectKey resolveObject(@NotNull RefEntry2 entry) {
        // Any null from lookupObject goes to Preconditions.checkNotNull instead of being returned.
        return Preconditions.checkNotNull(lookupObject(entry));
    }

    @Nullable
    public ObjectKey lookupObject(RefEntry2 entry) {
        // A DirectRevision carries its own key and a Ref2 is looked up in the index. Any other
        // entry, including null, throws IllegalTimestampException.
        if (entry instanceof DirectRevision) {
            return ((DirectRevision) entry).getKey();
        } else if (entry instanceof Ref2) {
            return this.index.objectFor((Ref2) entry);
        } else {
            throw new IllegalTimestampException();
        }
    }

    @Nullable
    public Ref2 getHeadRef() {
        return this.index.getHeadRef();
    }

    @NotNull
    public Collection getObjects() {
        return this.index.getRoots();
    }

    @NotNull
    public Set getRefs() {
        return this.index.getRefs();
    }

    @Nullable
    public RefInfo2 getRefInfo(@NotNull Ref2 ref) {
        return this.index.refInfo(ref);
    }

    @Nullable
    public RefEntry3 getRefEntry(Ref2 ref) {
        return this.refStore.findRefConfig(ref);
    }

    @Nullable
    public RemoteConfig getRemoteConfig() {
        return this.refStore.getRefState();
    }

    @Nullable
    public Ref2 resolveRef(@NotNull Ref2 ref) {
        return this.refStore.getServerRef(ref);
    }

    @NotNull
    public RefRoot getRefRoot() {
        return this.refStore.getRefGraph();
    }

    public boolean hasRef(@NotNull Ref2 ref) {
        return this.refStore.hasRef(ref);
    }

    @Nullable
    public Ref2 findRef(@NotNull Ref2 ref, @Nullable NamedRef2 endpoint, boolean forced) {
        return this.refStore.findTargetRef(ref, endpoint, forced);
    }

    @Nullable
    public Pair findRefDetailed(@NotNull Ref2 ref, @Nullable NamedRef2 endpoint,
                                boolean forced, boolean allowForce) {
        // Unlike findRef, this also passes allowForce and returns the store's Pair result.
        return this.refStore.resolvePushTargets(ref, endpoint, forced, allowForce);
    }
}
