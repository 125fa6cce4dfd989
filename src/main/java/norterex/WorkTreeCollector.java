/*
 * Scans a work tree into an updated CommitResult: collect turns paths into scan ranges, loads the
 * index, scans, and merges matched files, untracked paths and non-clean submodule notes into the
 * previous result. collect stores the location and layout that refresh needs; refresh reopens the
 * repository, runs the LFS refresh, drops the cached index and calls collect again.
 */
package norterex;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the model's work-tree state (ModelUpdater's CommitCollector; not the built path factory): scans the
 * refreshed paths with {@link StatusScanner2} and keeps the files the matcher takes. With Git LFS in use, the refresh
 * lets git bring the index's stat data of the LFS files up to date and scans again. The last argument typed Object is
 * the caller's and not read.
 */
final class WorkTreeCollector {
  @NotNull private final CacheMode mode;
  @NotNull private final StatusMatcher matcher;
  @NotNull private final RefreshContext context;
  @NotNull private final ProcessCommand git;
  private final boolean useCache;
  @NotNull private final CacheSettings cache;
  /**
   * Set by each collect and read by refresh; while still null, refresh returns its input
   * unchanged.
   */
  @Nullable private Path location;
  @Nullable private GraphLayout layout;

  WorkTreeCollector(@NotNull CacheMode mode, @NotNull StatusMatcher matcher, @NotNull RefreshContext context, @NotNull ProcessCommand git,
                    boolean useCache, @NotNull CacheSettings cache, @Nullable Object owner) {
    this.mode = mode;
    this.matcher = matcher;
    this.context = context;
    this.git = git;
    this.useCache = useCache;
    this.cache = cache;
  }

  @NotNull
  CommitResult collect(@NotNull CommitSource source, @NotNull GraphLayout layout, @NotNull WorkingTree workingTree, @NotNull Collection paths,
                       @NotNull CommitResult previous, @NotNull Repository3 repository, @NotNull ProgressMonitor monitor) throws RepoException {
    this.location = repository.getLayout().getPath();
    this.layout = layout;
    // The raw Collection is cast, so its elements must be PathSpec; an empty range map skips the
    // scan and the index load and returns previous itself.
    final Map<FilePathSpec, ScanMode> ranges = PathSpec.toRanges((Collection<PathSpec>)paths, repository.requireWorkTreeDir());
    if (ranges.isEmpty()) {
      return previous;
    }
    monitor.setText("Scanning the working tree");
    final StatusScanner2 scanner = StatusScanner2.create(new ScanRanges(ranges), new RepositoryScanContext(repository, loadIndex(repository), context.getOptions()));
    final Map<FilePathSpec, StatusChange> files = new LinkedHashMap<>();
    final Set<FilePathSpec> directories = new LinkedHashSet<>();
    final Map<FilePathSpec, StatusNote> submodules = new LinkedHashMap<>();
    // The callbacks fill the three linked collections in scan order; in files, a path reported
    // twice keeps its first position but its last change.
    scanner.scan(scanner.getCurrentRoot(), new DefaultEventListener() {
      @Override
      public void onRepositoryChanged(@NotNull StatusChange change) {
        if (matcher.matches(change)) {
          files.put(change.getPath(), change);
        }
      }

      @Override
      public void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode scanMode) {
        // Untracked entries are kept only when the matcher accepts untracked files at all, and
        // only their paths are recorded.
        if (change.getKind() == DecisionKind.UNTRACKED && matcher.matchesUntracked()) {
          directories.add(change.getPath());
        }
      }

      @Override
      public void onStatusUpdated(@NotNull StatusNote note) {
        if (note.getState() != EntryState.CLEAN && note.getState() != EntryState.SKIPPED) {
          submodules.put(note.getPath(), note);
        }
      }
    });
    return previous.update(scanner.getCurrentRoot(), files, directories, submodules);
  }

  /**
   * Lets git refresh the index where Git LFS is in use and its files show as changed, then collects the paths again from
   * the repository reopened.
   */
  @NotNull
  CommitResult refresh(@NotNull CommitResult result, @NotNull RepositoryOpener opener, @NotNull CacheSettings cacheSettings, @NotNull Collection paths,
                       @NotNull ProgressMonitor monitor) throws RepoException {
    // Also returns early when no collected file is a work-tree change by
    // StatusMatcher.isWorkTreeChange, so a clean result never triggers the reopen.
    if (location == null || layout == null || result.getFiles().values().stream().noneMatch(StatusMatcher::isWorkTreeChange)) {
      return result;
    }
    // Released in finally on every exit, including the early return without an LFS directory.
    final RepositoryHandle handle = opener.open(location, git.getReachabilityPolicy(location));
    try {
      final Repository3 repository = handle.getRepository();
      if (!StatusScanner2.hasLfsDir(repository)) {
        return result;
      }
      monitor.setText("Refreshing the Git LFS states");
      StatusScanner2.refreshLfs(() -> GitDirectory.of(repository.getAdminPath()), context.getRunner());
      // The LFS refresh can update the index on disk, so the index held in cacheSettings is
      // dropped before scanning again.
      cacheSettings.setIndex(null);
      // Passing result as previous merges the rescan's files into it.
      return collect(result.getSource(), layout, handle.getWorkingTree(), paths, result, repository, monitor);
    }
    finally {
      handle.release();
    }
  }

  @NotNull
  private IndexSnapshot loadIndex(@NotNull Repository3 repository) {
    final IndexSnapshot cached = cache.getIndex();
    // Reuse needs caching on, permanent mode and an up-to-date snapshot; with caching on in
    // another mode, the fresh index is stored but never read here.
    if (useCache && mode == CacheMode.permanent && cached != null && IndexSnapshot.isUpToDate(cached, repository)) {
      return cached;
    }
    final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
    if (useCache) {
      cache.setIndex(index);
    }
    return index;
  }
}
