/*
 * Reads each ref of a repository into an insertion-ordered map keyed by RefKey, storing the id
 * from peelOrSelf and, for a local branch, the upstream derived from its branch configuration.
 * load builds the map; the getters then look up a key and return null or false for keys not in it.
 * The shared empty instance holds no entries.
 */
package norterex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The refs of a repository with the commit each points to and, for a local branch, the upstream its
 * {@code branch.<name>.remote} and {@code branch.<name>.merge} configure.
 */
public final class RefRoot {
    private static final RefRoot EMPTY = new RefRoot(Collections.emptyMap());

    private final Map<RefKey, Entry> entries;

    private RefRoot(@NotNull Map<RefKey, Entry> entries) {
        this.entries = entries;
    }

    @NotNull
    public static RefRoot empty() {
        return EMPTY;
    }

    @NotNull
    public static RefRoot load(@NotNull Repository3 repo, @Nullable Config2 config, @NotNull RefScope scope) throws LookupException {
        // Branch remote and merge settings are read from the repository's own configuration.
        final Config2 branchConfig = repo.getConfig2();
        final Map<RefKey, Entry> entries = new LinkedHashMap<>();
        for (RefInfo info : (List<RefInfo>) repo.getRefs()) {
            // Refs without an object id are left out, so every stored entry has one.
            if (info.getObjectId() == null) {
                continue;
            }
            final Ref2 ref = Ref2.of(info.getName());
            final String remote = ref.isBranch() ? branchConfig.getString("branch", ref.getName(), "remote") : null;
            final String merge = ref.isBranch() ? branchConfig.getString("branch", ref.getName(), "merge") : null;
            // A remote of "." means the upstream is a ref of this repository, so merge is used as
            // is instead of being mapped through fetch specs.
            final boolean local = ".".equals(remote);
            RefKey upstream = null;
            if (remote != null && merge != null) {
                final Ref2 upstreamRef = local ? Ref2.of(merge) : trackingRef(remote, Ref2.of(merge), branchConfig);
                upstream = upstreamRef != null ? new RefKey(upstreamRef.getFullName()) : null;
            }
            // A repeated name replaces the earlier entry but keeps its first position in the map.
            entries.put(new RefKey(info.getName()), new Entry(repo.peelOrSelf(info.getObjectId()), upstream, local));
        }
        return new RefRoot(entries);
    }

    /**
     * @return a modifiable copy of the keys
     */
    @NotNull
    public Set<RefKey> getRefKeys(boolean includeSymbolic) {
        // Returns a copy, so callers may change the set without changing this root.
        return new LinkedHashSet<>(entries.keySet());
    }

    @Nullable
    public ObjectKey getObjectId(@NotNull RefKey key) {
        final Entry entry = entries.get(key);
        return entry != null ? entry.id : null;
    }

    @Nullable
    public RefKey getUpstreamKey(@NotNull RefKey key) {
        final Entry entry = entries.get(key);
        return entry != null ? entry.upstream : null;
    }

    /**
     * @return whether the branch's upstream is a ref of this repository (remote ".")
     */
    public boolean isForced(@NotNull RefKey key) {
        final Entry entry = entries.get(key);
        return entry != null && entry.local;
    }

    @Nullable
    private static Ref2 trackingRef(@NotNull String remote, @NotNull Ref2 merge, @NotNull Config2 config) {
        // Tries fetch specs in order and returns the first mapping of the merge ref; negative
        // specs starting with "^" are skipped.
        for (String spec : config.getStringList("remote", remote, "fetch")) {
            final Ref2 ref = spec.startsWith("^") ? null : RefMapping.parse(spec).map(merge);
            if (ref != null) {
                return ref;
            }
        }
        return null;
    }

    private record Entry(@NotNull ObjectKey id, @Nullable RefKey upstream, boolean local) {
    }
}
