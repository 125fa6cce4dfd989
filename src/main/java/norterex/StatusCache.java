/*
 * Event listener that, when given a RenameDetector, holds back added, removed, untracked and
 * missing changes as rename candidates and passes everything else to subclass hooks. Each held
 * change is put both in a per-kind list and in a map from its CachedChange to the original event,
 * and the CachedChange is also added to the detector. Without a detector every change goes
 * straight to handleChange. Untracked and missing changes are held only if the detector includes
 * the working tree.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StatusCache implements GitEventListener {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.core.status.rename");

  private final RenameDetector cache;

  protected abstract void handleChange(StatusChange change);

  protected abstract void handleRefresh(@NotNull ScanDecision file, @NotNull ScanMode report);

  protected abstract void handleEntry(@NotNull StatusNote entry);

  protected abstract boolean isDelegateCancelled();

  public static StatusCache create(RenameDetector rnCache, GitEventListener delegate) {
    return new DelegatingStatusCache(rnCache, delegate);
  }

  protected StatusCache(@Nullable RenameDetector cache) {
    this.cache = cache;

    addedFiles = new ArrayList<>();
    untrackedFiles = new ArrayList<>();
    removedFiles = new ArrayList<>();
    missingFiles = new ArrayList<>();
  }

  @Override
  public final void onRepositoryChanged(@NotNull StatusChange change) {
    // With no detector nothing is held, so the lists and the map stay empty.
    if (cache == null) {
      handleChange(change);
    } else {
      final StatusEntry2 entry = change.getIndexStatus();
      // A change without an index entry gets a null type here, so it can only be held as untracked
      // or missing.
      final FileStatus changeType = entry != null ? entry.getType() : null;
      final FileStatus2 type = change.getFlags().getStatus();

      final FilePathSpec oldName = change.getIndexPath();
      final FilePathSpec newName = change.getPath();

      // The index type is checked first, so an ADDED or REMOVED index state wins over any
      // working-tree status of the same change.
      if (changeType == FileStatus.ADDED) {
        LOG.debug(() -> "Caching ADDED file " + newName);
        addedFiles.add(change);
        cacheEntry(change, CachedChange.ofIndexEntry(oldName, newName, ChangeKind2.added, entry));
      } else if (changeType == FileStatus.REMOVED) {
        LOG.debug(() -> "Caching REMOVED file " + newName);
        removedFiles.add(change);
        cacheEntry(change, CachedChange.ofIndexEntry(oldName, newName, ChangeKind2.removed, entry));
      } else if (type == FileStatus2.UNTRACKED && cache.includesWorkingTree()) {
        LOG.debug(() -> "Caching UNRACKED file " + newName);
        untrackedFiles.add(change);
        cacheEntry(change, CachedChange.ofWorkingTreeFile(oldName, newName, ChangeKind2.untracked, change.getModifiedTime(), change.getSize()));
      } else if (type == FileStatus2.MISSING && cache.includesWorkingTree()) {
        LOG.debug(() -> "Caching MISSING file " + newName);
        missingFiles.add(change);
        // checkNotNull requires an index entry here, since the missing record is built from it.
        cacheEntry(change, CachedChange.ofIndexEntry(oldName, newName, ChangeKind2.missing, Preconditions.checkNotNull(entry)));
      } else {
        // Everything else, including untracked or missing when the detector excludes the working
        // tree, is forwarded at once.
        handleChange(change);
      }
    }
  }

  @Override
  public final void onFileChanged(@NotNull ScanDecision file, @NotNull ScanMode report) {
    handleRefresh(file, report);
  }

  @Override
  public final void onStatusUpdated(@NotNull StatusNote entry) {
    handleEntry(entry);
  }

  @Override
  public final boolean isCancelled() {
    return isDelegateCancelled();
  }

  private final Map<CachedChange, StatusChange> cachedEntries = new HashMap<>();
  private final List<StatusChange> addedFiles;
  private final List<StatusChange> untrackedFiles;
  private final List<StatusChange> removedFiles;
  private final List<StatusChange> missingFiles;

  /**
   * Returns the live map, not a copy; it maps each held CachedChange back to the event it came
   * from.
   */
  public final Map<CachedChange, StatusChange> getCachedEntries() {
    return cachedEntries;
  }

  public final List<StatusChange> getAddedFiles() {
    return addedFiles;
  }

  public final List<StatusChange> getUntrackedFiles() {
    return untrackedFiles;
  }

  public final List<StatusChange> getRemovedFiles() {
    return removedFiles;
  }

  public final List<StatusChange> getMissingFiles() {
    return missingFiles;
  }

  /**
   * Only reached from the branches above, where cache is non-null.
   */
  private void cacheEntry(StatusChange entry, CachedChange cachedEntry) {
    Preconditions.checkNotNull(cache).add(cachedEntry);
    cachedEntries.put(cachedEntry, entry);
  }
}
