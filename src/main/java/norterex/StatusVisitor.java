/*
 * Walks the work tree as a SimpleFileVisitor for a StatusScanner2. preVisitDirectory decides
 * whether to enter a directory; when it does, it pushes an EntryStack entry and the ignore and
 * attribute rules of that directory. visitFile fills the shared lazyEntry and passes it to
 * scanner.emitEntries. Each name met in a directory goes into that directory's seenPaths.
 * postVisitDirectory pops the stack and queues a PathScanRequest for each non-sparse index entry
 * of the directory that was not seen. Every push must meet its pop in postVisitDirectory, so each
 * return that skips a directory happens before any push. Cancelling sets aborted[0] and ends the
 * walk.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Walks the work tree for a {@link StatusScanner2}: reports each file it finds, decides per directory whether to
 * descend, and leaves a {@link PathScanRequest} for each index entry it did not find.
 */
final class StatusVisitor extends SimpleFileVisitor<Path> {
  /**
   * Compared with the last name component of each visited path.
   */
  private static final FilePathSpec DOT_GIT = FilePathSpec.parse(".git");

  private final StatusScanner2 scanner;
  private final Path workTree;
  private final GitEventListener listener;
  /**
   * A one-element flag shared with the caller; set to true when the listener reports cancellation.
   */
  private final boolean[] aborted;
  private final EntryStack stack;
  private final ScanRoot wtRanges;
  private final ModifiedSet filesInScan;
  @Nullable
  private final GitIgnoreRules sparseMatcher;
  private final ScanResult scanResult;
  private final WorkTreeSource workTreeSource;
  private final LazyEntry lazyEntry;
  private final List pathScanRequests;

  StatusVisitor(@NotNull StatusScanner2 scanner, @NotNull Path workTree, @NotNull GitEventListener listener, boolean[] aborted,
                @NotNull EntryStack stack, @NotNull ScanRoot wtRanges, @NotNull ModifiedSet filesInScan, @Nullable GitIgnoreRules sparseMatcher,
                @NotNull ScanResult scanResult, @NotNull IndexStatusEntry indexStatus, boolean pathsIgnoreCase, boolean followedSymlink,
                @NotNull Path workTreePath, @NotNull LazyEntry lazyEntry, @NotNull List pathScanRequests) {
    this.scanner = scanner;
    this.workTree = workTree;
    this.listener = listener;
    this.aborted = aborted;
    this.stack = stack;
    this.wtRanges = wtRanges;
    this.filesInScan = filesInScan;
    this.sparseMatcher = sparseMatcher;
    this.scanResult = scanResult;
    this.workTreeSource = new WorkTreeSource(workTreePath);
    this.lazyEntry = lazyEntry;
    this.pathScanRequests = pathScanRequests;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    if (listener.isCancelled()) {
      aborted[0] = true;
      return FileVisitResult.TERMINATE;
    }
    final FilePathSpec path = toSpec(dir);
    // Fetched for the root as well, whose mode goes on the stack even though the root skips the
    // checks below.
    final ScanMode mode = wtRanges.getScanMode(path, false);
    // The work-tree root, an empty relative path, is always entered.
    if (!path.isEmpty()) {
      final FilePathSpec name = FilePathSpec.parse(path.getName());
      if (name.equals(DOT_GIT)) {
        return FileVisitResult.SKIP_SUBTREE;
      }
      final IndexEntry entry = scanner.getIndexState().getEntry(path, true);
      if (entry != null && entry.getKind() == NodeKind.submodule) {
        // Reported from the index entry, as a missing one is.
        return FileVisitResult.SKIP_SUBTREE;
      }
      // Marked as seen before the range checks, so a directory that is skipped still counts as
      // present when its parent looks for missing index entries.
      stack.peek().seenPaths.add(name);
      // Not entered when neither this directory nor anything below it is in a scan range.
      if (mode == null && !wtRanges.containsBelow(path)) {
        return FileVisitResult.SKIP_SUBTREE;
      }
      if (mode != null && !scanner.processPath(path, mode, scanner.ignoreMatcher, sparseMatcher, scanner.statusMap, true, false,
                                               workTreeSource, scanner.environment, scanResult, listener)) {
        return FileVisitResult.SKIP_SUBTREE;
      }
    }
    // The boolean is true for ScanMode.RECURSIVE; the index entries under path travel with the
    // stack entry for the missing-file check.
    stack.push(path, mode, dir, mode == ScanMode.RECURSIVE, scanner.getIndexState().scan(path));
    // The rules of this directory apply to its contents until postVisitDirectory pops them.
    scanner.ignoreMatcher.push(path, true);
    scanner.attributesMatcher.push(path, true);
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
    if (listener.isCancelled()) {
      aborted[0] = true;
      return FileVisitResult.TERMINATE;
    }
    final FilePathSpec path = toSpec(file);
    final FilePathSpec name = FilePathSpec.parse(path.getName());
    // Counted before the range check, so an index entry for a file out of range is not queued as
    // missing.
    stack.peek().seenPaths.add(name);
    if (name.equals(DOT_GIT) || !wtRanges.contains(path, true)) {
      return FileVisitResult.CONTINUE;
    }
    final IndexEntry entry = scanner.getIndexState().getEntry(path, true);
    // Only entries with an index id or a theirs id are marked as found in the scan.
    if (entry != null && (entry.getIndexId() != null || entry.getTheirsObjectId() != null)) {
      filesInScan.markAdded(entry, false);
    }
    try {
      // One shared object overwritten for every file, so it holds only the current file's data.
      lazyEntry.path = path;
      lazyEntry.file = file;
      lazyEntry.exists = true;
      lazyEntry.delegate = FileInfo.of(file, path);
      scanner.emitEntries(path, lazyEntry, entry, null, scanner.ignoreMatcher, sparseMatcher, scanner.attributesMatcher, scanResult, listener,
                          false);
    }
    catch (RepoException e) {
      // Wrapped because visitFile may only throw IOException.
      throw new IOException(e);
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFileFailed(Path file, IOException exc) {
    final FilePathSpec path = toSpec(file);
    final IndexEntry entry = scanner.getIndexState().getEntry(path, true);
    // Only files known to the index get a request; the isEmpty check covers a failure before any
    // directory was pushed.
    if (entry != null && !stack.isEmpty()) {
      stack.peek().seenPaths.add(FilePathSpec.parse(path.getName()));
      // Differs from the request in postVisitDirectory only by its last argument, which is true
      // here.
      pathScanRequests.add(new PathScanRequest(scanner, stack.peek().path, entry, false, true));
    }
    return DirectoryWalker.handleWalkError(file, exc) ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
    // Pops the entry pushed for this directory in preVisitDirectory.
    final StackEntry entry = stack.pop(dir);
    for (IndexEntry child : entry.status.getEntries()) {
      // Sparse entries are passed over; any other entry whose name was not seen in this directory
      // is queued.
      if (!child.isSparse() && !entry.seenPaths.contains(FilePathSpec.parse(child.getPath().getName()))) {
        pathScanRequests.add(new PathScanRequest(scanner, entry.path, child, false, false));
      }
    }
    // Popped in the reverse order of the pushes in preVisitDirectory.
    scanner.attributesMatcher.pop(entry.path);
    scanner.ignoreMatcher.pop(entry.path);
    // Becomes true when the root, the empty path, finishes, and the |= keeps it true.
    scanner.scanned |= entry.path.isEmpty();
    return FileVisitResult.CONTINUE;
  }

  @NotNull
  private FilePathSpec toSpec(@NotNull Path file) {
    // Relative to the work tree and normalized with precomposeUnicode, with platform separators
    // turned into '/'. On Windows, tree\src\a.txt gives src/a.txt.
    return FilePathSpec.parse(PathNormalization.normalize(workTree.relativize(file), scanner.precomposeUnicode).replace(File.separatorChar, '/'));
  }
}
