package norterex;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a repository at one moment: the commit each ref points to, its annotated tags, and HEAD.
 */
public final class ObjectIndex {

    private static final ObjectIndex EMPTY = new ObjectIndex(Collections.emptyMap(), Collections.emptyMap(), null, null);

    private final Map<Ref2, ObjectKey> objects;
    private final Map<Ref2, RefInfo2> tags;
    @Nullable
    private final Ref2 headRef;
    @Nullable
    private final ObjectKey headObject;

    private ObjectIndex(@NotNull Map<Ref2, ObjectKey> objects, @NotNull Map<Ref2, RefInfo2> tags, @Nullable Ref2 headRef, @Nullable ObjectKey headObject) {
        this.objects = objects;
        this.tags = tags;
        this.headRef = headRef;
        this.headObject = headObject;
    }

    @NotNull
    public static ObjectIndex empty() {
        return EMPTY;
    }

    /**
     * Refs to trees and blobs are left out.
     *
     * @param allowBadObjects whether a ref whose object is missing or unreadable is left out instead of failing
     */
    @NotNull
    public static ObjectIndex of(@NotNull Repository3 repo, boolean allowBadObjects) throws LookupException {
        final Map<Ref2, ObjectKey> objects = new LinkedHashMap<>();
        final Map<Ref2, RefInfo2> tags = new LinkedHashMap<>();
        for (RefInfo info : (List<RefInfo>)repo.getRefs()) {
            final ObjectKey id = info.getObjectId();
            if (info.isSymbolic() || id == null) {
                continue;
            }
            final Ref2 ref = Ref2.of(info.getName());
            try {
                final ObjectKey peeled = repo.peel(id);
                if (!peeled.equals(id)) {
                    tags.put(ref, repo.getTree(id));
                }
                objects.put(ref, peeled);
            }
            catch (MissingObjectException2 e) {
                // points to a tree or blob: no commit to index
            }
            catch (RepoException e) {
                if (!allowBadObjects) {
                    throw new LookupException(e);
                }
            }
        }
        final Pair head = repo.getIndex(false);
        return new ObjectIndex(objects, tags, (Ref2)head.first, (ObjectKey)head.second);
    }

    /**
     * @return the commit the ref points to; HEAD's is the commit HEAD points to
     */
    @Nullable
    public ObjectKey objectFor(@NotNull Ref2 ref) {
        return Ref2.HEAD.equals(ref) ? headObject : objects.get(ref);
    }

    @Nullable
    public Ref2 getHeadRef() {
        return headRef;
    }

    @Nullable
    public ObjectKey getHeadObject() {
        return headObject;
    }

    @NotNull
    public Set<Ref2> getRefs() {
        return Collections.unmodifiableSet(objects.keySet());
    }

    @NotNull
    public Set<Ref2> getBranches() {
        final Set<Ref2> branches = new LinkedHashSet<>();
        for (Ref2 ref : objects.keySet()) {
            if (ref.isBranch() || ref.isRemote(false)) {
                branches.add(ref);
            }
        }
        return branches;
    }

    /**
     * @return the commits the refs point to
     */
    @NotNull
    public Collection<ObjectKey> getRoots() {
        return new LinkedHashSet<>(objects.values());
    }

    /**
     * @return the annotated tag the ref points to, null for any other ref
     */
    @Nullable
    public RefInfo2 refInfo(@NotNull Ref2 ref) {
        return tags.get(ref);
    }
}
