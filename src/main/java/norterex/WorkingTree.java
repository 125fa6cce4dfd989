/*
 * Reports whether a work tree has local changes: it opens the repository, loads a fresh index,
 * scans recursively from the root, and each listener callback may set a shared dirty flag whose
 * negation is the result.
 */
package norterex;

import java.nio.file.Path;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The work tree of a repository, scanned to tell whether it holds local changes.
 */
public final class WorkingTree {
  @NotNull
  private final Path workTree;
  @NotNull
  private final StoreOptions options;

  public WorkingTree(@NotNull Path workTree, @NotNull StoreOptions options) {
    this.workTree = workTree;
    this.options = options;
  }

  public boolean isClean(boolean includeUntracked, boolean ignoreSubmodules) throws RepoException {
    // true maps to ALL, so new commits and modified content of submodules don't count; false maps
    // to NONE, so both do.
    return isClean(includeUntracked, ignoreSubmodules ? EolFixScope.ALL : EolFixScope.NONE);
  }

  /**
   * @param submodules Which submodule changes don't count, like git's --ignore-submodules: NONE no change, DIRTY
   *                   changed content, ALL every change.
   */
  public boolean isClean(boolean includeUntracked, @NotNull EolFixScope submodules) throws RepoException {
    // try-with-resources closes the repository even when the scan throws.
    try (Repository3 repository = Repository3.open2(workTree, null, options.getAccessMode())) {
      final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
      final ScanContext context = new RepositoryScanContext(repository, index, options);
      final StatusScanner2 scanner = StatusScanner2.create(new ScanRanges(Map.of(FilePathSpec.ROOT, ScanMode.RECURSIVE)), context, false,
                                                           false, false, false, false);
      // A one-element array lets the anonymous listener set the flag; |= keeps it true once set.
      final boolean[] dirty = new boolean[1];
      scanner.scan(scanner.getCurrentRoot(), new DefaultEventListener() {
        @Override
        public void onRepositoryChanged(@NotNull StatusChange change) {
          final StatusEntry2 indexStatus = change.getIndexStatus();
          final FileStatus2 status = change.getFlags().getStatus();
          // Any staged change makes the tree dirty, whatever includeUntracked or the work-tree
          // status says.
          if (indexStatus != null && indexStatus.getType() != FileStatus.UNCHANGED) {
            dirty[0] = true;
          }
          else if (status == FileStatus2.UNTRACKED) {
            dirty[0] |= includeUntracked;
          }
          else {
            dirty[0] |= !FileStatus2.ASSUMED_STATES.contains(status) && status != FileStatus2.UNCHANGED && status != FileStatus2.IGNORED
                        && status != FileStatus2.SKIPPED;
          }
        }

        @Override
        public void onFileChanged(@NotNull ScanDecision change, @NotNull ScanMode context) {
          dirty[0] |= includeUntracked && change.getKind() == DecisionKind.UNTRACKED;
        }

        @Override
        public void onStatusUpdated(@NotNull StatusNote update) {
          final EntryState state = update.getState();
          // For example, with DIRTY a submodule with new commits counts but one with modified
          // content does not; an untracked submodule counts only with includeUntracked, whatever
          // the scope.
          dirty[0] |= state == EntryState.NEW_COMMITS && submodules != EolFixScope.ALL
                      || state == EntryState.MODIFIED && submodules == EolFixScope.NONE
                      || state == EntryState.UNTRACKED && includeUntracked;
        }
      });
      return !dirty[0];
    }
  }
}
