/*
 * Records one status per submodule (gitlink) index entry: not checked out; new commits when its
 * HEAD differs from the id the index records; modified when the optional content check finds a
 * changed file; otherwise clean. load walks the index once, stops recording at the first failure
 * and rethrows that failure after the walk.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the state of the submodules (gitlinks) of an index: not checked out, new commits, modified content, or clean.
 */
final class SubmoduleLoader {
  /**
   * Read once when the class loads. When it is false, load returns an empty map without walking
   * the index.
   */
  static final boolean ENABLED = Config.getBoolean("status.submodules", true);

  @NotNull
  private final Map<FilePathSpec, StatusRecord> records;

  private SubmoduleLoader(@NotNull Map<FilePathSpec, StatusRecord> records) {
    this.records = records;
  }

  @NotNull
  static SubmoduleLoader empty(@NotNull Path workTree) {
    // A loader holding no records, as if the index had no submodules.
    return new SubmoduleLoader(Collections.emptyMap());
  }

  /**
   * @param checkContent Whether a submodule's files are compared with its index, else only its HEAD.
   */
  @NotNull
  static SubmoduleLoader load(@NotNull IndexLoadRequest request, boolean checkContent, @NotNull StoreOptions options) throws RepoException, IOException {
    final Map<FilePathSpec, StatusRecord> records = new HashMap<>();
    if (ENABLED) {
      // The lambda can't throw checked exceptions, so the first failure is kept in this one-slot
      // array and later submodules are skipped.
      final Exception[] failure = new Exception[1];
      request.index.forEachEntry(o -> {
        final IndexEntry entry = (IndexEntry)o;
        if (entry.getKind() == NodeKind.submodule && failure[0] == null) {
          try {
            records.put(entry.getPath(), loadRecord(request.workTree, entry, checkContent, options.getAccessMode()));
          }
          catch (RepoException | IOException e) {
            failure[0] = e;
          }
        }
      });
      // Only RepoException and IOException are caught, so each failure is rethrown with its own
      // type and the cast below holds.
      if (failure[0] instanceof IOException) {
        throw (IOException)failure[0];
      }
      if (failure[0] != null) {
        throw (RepoException)failure[0];
      }
    }
    return new SubmoduleLoader(records);
  }

  @NotNull
  Map<FilePathSpec, StatusRecord> getRecords() {
    return records;
  }

  @NotNull
  private static StatusRecord loadRecord(@NotNull Path workTree, @NotNull IndexEntry entry, boolean checkContent, @NotNull ConfigScope2 scope)
    throws RepoException, IOException {
    final FileStatus fileStatus = StatusScanner.getModificationType(entry);
    final Path directory = FilePathSpec.resolve(workTree, entry.getPath());
    // No recorded id, no directory, or no git admin directory found for it all mean not checked
    // out, and no repository is opened.
    if (entry.getIndexId() == null || !Files.isDirectory(directory) || Repository3.findAdminDir(directory) == null) {
      return new StatusRecord(EntryState.INACCESSIBLE, fileStatus, "not checked out");
    }
    try (Repository3 repository = Repository3.open2(directory, null, scope)) {
      final ObjectKey head = repository.getHead();
      // The index id is non-null past the check above. An unborn HEAD is null, so it never matches
      // and shows as "HEAD unborn".
      if (!entry.getIndexId().equals(head)) {
        return new StatusRecord(EntryState.NEW_COMMITS, fileStatus, "HEAD " + (head != null ? head.getName() : "unborn"));
      }
      final String change = checkContent ? findChange(repository, scope) : null;
      return change != null ? new StatusRecord(EntryState.MODIFIED, fileStatus, change) : new StatusRecord(EntryState.CLEAN, fileStatus, null);
    }
  }

  /**
   * @return The first path whose index entry differs from HEAD or from its file, or null.
   */
  private static String findChange(@NotNull Repository3 repository, @NotNull ConfigScope2 scope) throws RepoException, IOException {
    final IndexSnapshot index = IndexLoader.DEFAULT.load(repository);
    final StatusScanner scanner = StatusScanner.open(index, repository, scope, TimestampPrecision.nanos);
    final Path root = repository.requireWorkTreeDir();
    // One-slot arrays carry the first changed path and the first failure out of the lambda. Once
    // either is set, the remaining entries are skipped, so the result is the first changed file in
    // index order.
    final String[] change = new String[1];
    final RepoException[] failure = new RepoException[1];
    try (TraversalSession session = new TraversalSession(root, repository.getConfig2(), null, false, new ScanLock())) {
      final GitAttributesFile attributes = GitAttributesFile.create(root, false, false);
      index.forEachEntry(o -> {
        final IndexEntry entry = (IndexEntry)o;
        // Only plain files count; nested submodules and other kinds are passed over.
        if (change[0] != null || failure[0] != null || entry.getKind() != NodeKind.file) {
          return;
        }
        final Path file = FilePathSpec.resolve(root, entry.getPath());
        try {
          // A file counts as changed if its index status is not unchanged. Unless skip-worktree is
          // set, it also counts if the file is missing (a symlink is judged by itself) or the
          // scanner finds a modification. For example, a deleted tracked file yields its path.
          if (entry.getStatus() != IndexStatus.unchanged || !entry.isSkipWorktree() && (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)
              || scanner.getModification(entry, toWorkingTreeEntry(entry.getPath(), file, attributes, session),
                                                                   CancellationCheck2.NEVER) != null)) {
            change[0] = entry.getPath().getPath();
          }
        }
        catch (RepoException e) {
          failure[0] = e;
        }
      });
    }
    if (failure[0] != null) {
      throw failure[0];
    }
    return change[0];
  }

  @NotNull
  private static LazyEntry toWorkingTreeEntry(@NotNull FilePathSpec path, @NotNull Path file, @NotNull GitAttributesFile attributes,
                                              @NotNull TraversalSession session) throws RepoException {
    final LazyEntry result = new LazyEntry(attributes, session);
    result.path = path;
    result.file = file;
    result.exists = true;
    result.delegate = FileInfo.of(file, path);
    return result;
  }
}
