/*
 * Reports the status of index entries in a non-bare repository. The constructor opens a
 * StatusScanner over the context's index snapshot with nanosecond timestamps. getEntries and
 * hasChanges walk every entry through the scanner callback, while getEntry looks up one path. Both
 * routes turn scanner entries into StatusItem values through toEntry.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IndexScanner
{
    private final StatusScanner walker;

    public static IndexScanner create(@NotNull final ScanContext context) throws RepoException {
        return new IndexScanner(context);
    }

    private IndexScanner(@NotNull final ScanContext context) throws RepoException {
        final Repository3 repo = context.getRepository();
        // Bare repositories are rejected before any scanner is opened.
        if(repo.isBare2()) {
            throw new RepoException("Can't scan Index of bare repository");
        }
        // checkNotNull throws when the context carries no index snapshot.
        this.walker = StatusScanner.open(
                Preconditions.checkNotNull(context.getIndexSnapshot()),
                repo,
                context.getConfig(),
                TimestampPrecision.nanos
        );
    }

    public boolean hasChanges() {
        // Each call builds the full filtered list again, then stops at the first entry whose type
        // is not UNCHANGED.
        for (final StatusItem entry : collectEntries(this.walker)) {
            if (entry != null && entry.getStatusEntry().getType() != FileStatus.UNCHANGED) {
                return true;
            }
        }
        return false;
    }

    public Collection<StatusItem> getEntries() {
        if (this.walker == null) {
            return Collections.emptyList();
        }
        return collectEntries(this.walker);
    }

    @Nullable
    public StatusItem getEntry(final FilePathSpec filePath) {
        // Unlike getEntries, this lookup does not apply the id and skip-worktree filters.
        return findEntry(filePath, this.walker);
    }

    @Nullable
    private static StatusItem findEntry(final FilePathSpec filePath, final StatusScanner walker) {
        final IndexEntry entry = walker.getEntry(filePath, false);
        if (entry == null) {
            return null;
        }
        return toEntry(entry);
    }

    private static List<StatusItem> collectEntries(final StatusScanner walker) {
        final ArrayList<StatusItem> entries = new ArrayList<StatusItem>();
        walker.addEntry((entry, origStatus) -> {
            // StatusEntry2 requires an index id or a theirs id, so entries with neither are
            // dropped here, before toEntry would fail its argument check.
            if (entry.getIndexId() == null && entry.getTheirsObjectId() == null) {
                return;
            }
            // Skip-worktree entries never appear in the list.
            if (entry.isSkipWorktree()) {
                return;
            }
            entries.add(toEntry(entry));
        });
        return entries;
    }

    @NotNull
    private static StatusItem toEntry(final IndexEntry entry) {
        // Throws if the scanner yields no modification type for the entry.
        final FileStatus status = Preconditions.checkNotNull(StatusScanner.getModificationType(entry));
        // With an index id the index mode is used; an entry with only a theirs id takes its base
        // mode instead.
        final FileMode2 fileMode = (entry.getIndexId() != null) ? entry.getFileMode() : entry.getBaseMode();
        final StatusEntry2 statusEntry = new StatusEntry2(status, entry.getIndexId(), entry.getTheirsObjectId(), fileMode, IndexSnapshot.getConflictInfo(entry), entry.isSubmodule(), entry.isResolved(), entry.getModifiedNanos(), entry.getSize());
        final FilePathSpec path = entry.getPath();
        // The submodule flag on the item comes from the node kind, separately from the entry's own
        // isSubmodule value passed into StatusEntry2.
        final boolean submodule = entry.getKind() == NodeKind.submodule;
        return new StatusItem(path, statusEntry, submodule);
    }
}
