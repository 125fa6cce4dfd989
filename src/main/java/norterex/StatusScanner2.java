/*
 * Computes working-tree status for a Git repository by walking the work tree alongside the index
 * and reporting each decision and status to a GitEventListener. A static create method reads the
 * repository configuration (ignore case, sparse checkout, precompose unicode, LFS) into a scanner,
 * a setup scan(root, context, storeOptions) loads submodule and status data, and later
 * scan(ranges, listener) calls must lie within that root. The listener scan walks directories
 * through a StatusVisitor, then feeds queued index entries to processEntry, which picks file,
 * submodule or directory handling per path. statusMap, the ignore and attribute matchers, pathMap
 * and the ScanLock are state shared across these steps. The static helpers decide and emitEntries
 * turn index entries plus on-disk information into ScanDecision and StatusChange records, and
 * buildSubmoduleStatus does the same for StatusNote records.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusScanner2 {

  /**
   * Relative path resolved under the repository admin directory by hasLfsDir; its presence marks
   * the repository as LFS-enabled in create.
   */
  public static final FilePathSpec lfsDir = FilePathSpec.parse("lfs");

  static final Logger log = LoggerFactory.getLogger("norterex.status.scanner");
  static final Logger traversalLog = LoggerFactory.getLogger("norterex.status.scanner.traversal");
  /**
   * When set, traceSubmodule logs each submodule status whose path or index path ends with this
   * value, compared case-insensitively; null turns that tracing off.
   */
  private static final String tracePath = Config.getString("status.tracePath", (String) null);

  /**
   * Supplies the scanUntracked default for the two-argument create overloads, as lfsStateProperty
   * does for LFS state evaluation.
   */
  private static final BooleanProperty scanUntrackedProperty = new ScanUntrackedDirectoriesProperty();
  public static final BooleanProperty lfsStateProperty = new LfsStateProperty();
  /**
   * Read once at class load; when true, loadIndex refreshes LFS state in the index before loading
   * it.
   */
  private static final boolean preUpdateLfsIndex = Config.getBoolean("status.preUpdateIndexForLfsRepositories", false);

  /**
   * Guards the sentFiles bookkeeping, the cross-check at the end of scan(wtRanges, listener) and
   * the real-path check in resolveWorkTreePath; defaults to on in debug builds and can be turned
   * on at runtime through enableAssertions.
   */
  static boolean assertionsEnabled = Config.getBoolean("core.status.assertions", BuildInfo.isDebug());

  /**
   * Promotes traceLog output from debug to info and makes isLoggingEnabled report true regardless
   * of logger level.
   */
  private static boolean tracingEnabled;

  public static void enableAssertions() {
    assertionsEnabled = true;
  }

  public static void enableTracing() {
    tracingEnabled = true;
  }

  /**
   * Builds a scanner from an explicit snapshot with the property defaults and with LFS filters,
   * forced recursion and fast refresh off. Unlike the ScanRanges overload it does not run the
   * setup scan, so currentRoot, statusMap and workingDir stay unset until scan(root, context,
   * storeOptions) is called.
   */
  public static StatusScanner2 create(IndexSnapshot index, @NotNull final ScanContext context) throws RepoException {
    return create(index, context, scanUntrackedProperty.getValue(), lfsStateProperty.getValue(), false, false, false);
  }

  /**
   * Same property-driven defaults as the snapshot overload, but the setup scan over the given
   * ranges is run before returning.
   */
  public static StatusScanner2 create(@NotNull ScanRanges ranges, @NotNull ScanContext context) {
    return create(ranges, context, scanUntrackedProperty.getValue(), lfsStateProperty.getValue(), false, false, false);
  }

  @SneakyThrows
  public static StatusScanner2 create(@NotNull ScanRanges ranges, @NotNull ScanContext context, boolean scanUntracked, boolean evaluateLfsState,
                                      boolean evaluateLfsFilters, boolean forceRecursive, boolean useFastRefresh) {
    try {
      final IndexSnapshot index = context.getIndexSnapshot();
      if (index == null) {
        throw new RepoException("Repository has no Index.");
      }

      final StatusScanner2 scanner = create(index, context, scanUntracked, evaluateLfsState, evaluateLfsFilters, forceRecursive, useFastRefresh);
      scanner.scan(new ScanRoot(ranges.getRanges(), scanner.matchOptions.isIgnoreCase()), context, context.getStoreOptions());
      return scanner;
    } catch (final IOException e) {
      throw new RepoException(e);
    }
  }

  /**
   * Resolves core.excludesfile. "~/x" goes under the home directory; "~name/x" goes under a
   * sibling of the home directory called name, so home /home/u gives /home/name/x; an absolute
   * path is returned unchanged and any other value is resolved against repositoryPath. Without the
   * setting the XDG location for "ignore" is used. The "~name" form yields null when the home
   * directory has no parent.
   */
  @Nullable
  public static Path findExcludesFile(@NotNull Path repositoryPath, @NotNull Config2 config, @NotNull ConfigScope2 environment) {
    final String excludesFilePath = config.getString("core", null, "excludesfile");
    if (excludesFilePath != null) {
      if (excludesFilePath.startsWith("~/")) {
        return FileUtil.resolve(getWorkingDirectory(environment), excludesFilePath.substring(2));
      } else if (excludesFilePath.startsWith("~") && excludesFilePath.contains("/")) {
        final String userName = excludesFilePath.substring(1, excludesFilePath.indexOf("/"));

        final Path homePath = getWorkingDirectory(environment).getParent();
        if (homePath == null) {
          return null;
        }

        final Path userPath = homePath.resolve(userName);
        return FileUtil.resolve(userPath, excludesFilePath.substring(excludesFilePath.indexOf("/") + 1));
      } else {
        final Path path = FileUtil.toPath(excludesFilePath);
        if (path.isAbsolute()) {
          return path;
        }

        return FileUtil.resolve(repositoryPath, excludesFilePath);
      }
    } else {
      return GitConfigFile.resolveXdgPath("ignore");
    }
  }

  /**
   * When preUpdateLfsIndex is set, the LFS refresh runs before loading so the loaded snapshot
   * already carries the refreshed state; otherwise this is just loader.loadIndex().
   */
  @Nullable
  public static IndexSnapshot loadIndex(@NotNull Collection submodulePaths, @NotNull IndexSource loader, @NotNull ProcessRunner processRunner) throws RepoException {
    if (preUpdateLfsIndex) {
      updateLfsStates(loader, processRunner, false);
    }

    return loader.loadIndex();
  }

  /**
   * Performs the same UpdateIndexCommand refresh as updateLfsStates with refreshForce true, but
   * without its lfs/objects checks and built from a RepoContext.
   */
  public static void refreshLfs(@NotNull RepoContext source, @NotNull ProcessRunner processRunner) throws RepoException {
    final UpdateIndexCommand command = new UpdateIndexCommand(source, processRunner);
    command.refreshIndex(false, true);
  }

  /**
   * Delegates so callers of this class can share DirectoryWalker's walk-error policy; the boolean
   * is whatever that policy returns.
   */
  public static boolean handleWalkError(final Path file, final IOException ex) {
    return DirectoryWalker.handleWalkError(file, ex);
  }

  public static boolean hasLfsDir(@NotNull final Repository3 repository) {
    return Files.isDirectory(FilePathSpec.resolve(repository.getAdminPath(), lfsDir));
  }

  /**
   * Reads the blob and accepts it as a Git LFS pointer only when the first line starts with
   * "version ", an "oid sha256:" line carries exactly 64 lowercase hex digits and some line starts
   * with "size". An oid line with any other value rejects the blob at once. A RepoException,
   * including an IOException wrapped inside the reader callback, is logged as a warning and yields
   * false.
   */
  public static boolean isLfsPointer(@NotNull final ObjectKey objectId, @NotNull final Repository3 repository) {
    try {
      //noinspection ConstantConditions,unchecked
      return Preconditions.checkNotNull((Boolean)repository.readContent(objectId, stream -> {
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
          final String header = reader.readLine();
          if (header == null || !header.startsWith("version ")) {
            return false;
          }
          boolean hasOid = false;
          boolean hasSize = false;
          // Lines after the header may appear in any order; lines that are neither oid nor size
          // are skipped.
          for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("oid sha256:")) {
              final String oid = line.substring("oid sha256:".length());
              if (oid.length() != 64 || !Strings.consistsOf(oid, "0123456789abcdef")) {
                return false;
              }
              hasOid = true;
            } else if (line.startsWith("size")) {
              hasSize = true;
            }
          }
          return hasOid && hasSize;
        } catch (final IOException ex) {
          throw new RepoException(ex);
        }
      }, true));
    } catch (final RepoException e) {
      log.warn(e.getMessage());
    }

    return false;
  }

  /**
   * Paths handed to the listener through emitEntries, collected only while assertionsEnabled so
   * the end of scan can check each was also recorded in the ScanResult.
   */
  private final Set sentFiles = new HashSet();
  /**
   * Null when create did not enable LFS state evaluation; emitEntries then skips pointer
   * validation entirely.
   */
  private final LfsPointerValidator lfsStateEvaluator;
  private final boolean fastRefresh;
  private final boolean evaluateLfs;

  private final Path excludeFile;
  /**
   * Replaced with a new map at the start of each scan(wtRanges, listener); every emitted status
   * and submodule note puts its index path here.
   */
  private Map pathMap;

  /**
   * Set by the setup scan; scan(wtRanges, listener) rejects ranges not contained in it.
   */
  private ScanRoot currentRoot;
  private final WorkTreeSource workTreeSource;

  /**
   * Work tree directory taken from the repository in the setup scan; used by the TraversalSession
   * and by createWalker.
   */
  private Path workingDir;
  private final StatusScanner indexState;
  private final IndexSnapshot index;
  private final WalkOptions matchOptions;
  private final boolean descendUntracked;
  private final StatOptions ignoreSource;
  private final boolean sparseCheckout;
  final Boolean precomposeUnicode;
  private final Path gitDir;
  final ConfigScope2 environment;
  private final ProcessCommand lfsCache;
  private final ScanLock scanLock;

  Repository3 repo;
  StatusMap statusMap;
  GitIgnoreRules ignoreMatcher;
  GitAttributesFile attributesMatcher;
  boolean scanned;

  private Config2 repoConfig;
  private FilterContext filterContext;

  /**
   * Only stores references; index is read from indexState here, so it is the snapshot indexState
   * held at construction.
   */
  private StatusScanner2(WorkTreeSource workTreeSource, Path gitDir, StatusScanner indexState, WalkOptions matchOptions, boolean descendUntracked, @Nullable LfsPointerValidator lfsStateEvaluator,
                         StatOptions ignoreSource, boolean sparseCheckout, @Nullable Boolean precomposeUnicode, @Nullable Path excludeFile, ConfigScope2 environment, ProcessCommand lfsCache,
                         ScanLock scanLock, boolean fastRefresh, boolean evaluateLfs) {
    this.workTreeSource = workTreeSource;
    this.gitDir = gitDir;
    this.indexState = indexState;
    this.index = indexState.getIndex();
    this.matchOptions = matchOptions;
    this.descendUntracked = descendUntracked;
    this.ignoreSource = ignoreSource;
    this.sparseCheckout = sparseCheckout;
    this.precomposeUnicode = precomposeUnicode;
    this.excludeFile = excludeFile;
    this.environment = environment;
    this.lfsCache = lfsCache;
    this.scanLock = scanLock;
    this.lfsStateEvaluator = lfsStateEvaluator;
    this.fastRefresh = fastRefresh;
    this.evaluateLfs = evaluateLfs;
  }

  @NotNull
  public ScanRoot getCurrentRoot() {
    return currentRoot;
  }

  @NotNull
  public StatusScanner getIndexState() {
    return indexState;
  }

  /**
   * Exposes the state of the snapshot captured in the constructor, not a freshly loaded index.
   */
  @NotNull
  public IndexState getIndex() {
    return index.getState();
  }

  @NotNull
  public WalkOptions getMatchOptions() {
    return matchOptions;
  }

  /**
   * Setup pass that must precede scan(wtRanges, listener): it fixes workingDir and currentRoot,
   * prepares indexState, loads submodule information and builds statusMap, then keeps the
   * repository, its config and the filter context for later scans. Root contents are not walked
   * here.
   */
  public void scan(ScanRoot root, ScanContext context, StoreOptions storeOptions) throws RepoException, IOException {
    final boolean pathsIgnoreCase = matchOptions.isIgnoreCase();
    if (log.isDebugEnabled()) {
      log.debug("Scanning " + root + " (ignoreCase=" + pathsIgnoreCase + ")");
    }

    final Repository3 repository = context.getRepository();

    final Path workTreePath = repository.requireWorkTreeDir();
    workingDir = workTreePath;

    final Path root_wt = workTreeSource.getRoot();
    indexState.setup(false, true, false, repository);
    currentRoot = root;

    final IndexLoadRequest request = new IndexLoadRequest(workTreePath, environment, repository.getConfig2(), indexState.getIndex());
    SubmoduleLoader loader;
    // A submodule load failure is logged and replaced by an empty loader rooted at the work tree,
    // so setup proceeds without submodule data instead of failing.
    try {
        loader = SubmoduleLoader.load(request, true, storeOptions);
    } catch(RepoException ex) {
        loader = SubmoduleLoader.empty(root_wt);
        log.error(ex.getMessage());
    }
    // statusMap is later consulted by decide, hasChanges, buildSubmoduleStatus, reportMissing and
    // getModifiedPaths.
    statusMap = StatusMap.create(request, indexState, loader, pathsIgnoreCase);

    repo = repository;
    repoConfig = repository.getConfig2();
    filterContext = FilterContext.create(repository, evaluateLfs);
  }

  /**
   * Walks the requested ranges and reports to the listener, returning the ScanResult of recorded
   * paths, or null when there is no index state. Order: lock the scan, walk the directory tree
   * through StatusVisitor, finish the matchers, then process index entries queued by the visitor
   * that the walk did not cover. Cancellation is raised only after the queued entries are
   * processed.
   */
  @Nullable
  @SneakyThrows
  public ScanResult scan(@NotNull ScanRoot wtRanges, @NotNull final GitEventListener listener) {
    // Ranges outside those given to the setup scan are rejected with IllegalStateException before
    // any work or locking.
    Preconditions.checkState(currentRoot.containsAll(wtRanges), "initializedRanges.containsAll(wtRanges)");

    final StatusScanner indexState = this.indexState;
    if (indexState == null) {
      return null;
    }

    scanLock.beginScan();

    // A null validator means create did not enable LFS state evaluation; this flag only feeds the
    // trace message.
    final boolean lfsStateAlreadyEvaluated = lfsStateEvaluator == null;
    if (isLoggingEnabled(false)) {
      traceLog("Starting scanning for " + wtRanges + " (evaluateLfsState=" + !lfsStateAlreadyEvaluated + ")");
    }

    // Fresh per scan, so index paths from a previous scan do not carry over.
    pathMap = new HashMap();

    ThreadChecker.checkBackgroundThread();

    // The session wraps the work tree, config, LFS cache, fast-refresh flag and scan lock, and is
    // closed on every exit from this block, including cancellation.
    try (final TraversalSession traversalSession = new TraversalSession(workingDir, repoConfig, lfsCache, fastRefresh, scanLock)) {
      final Path gitDir = Repository3.getGitDir(this.gitDir, environment);
      final boolean pathsIgnoreCase = matchOptions.isIgnoreCase();

      final ScanResult scanResult = new ScanResult();

      final Path workTreePath = workTreeSource.getRoot();
      // A symlinked work tree root is walked at its resolved target; followedSymlink and the
      // unresolved workTreePath go to the visitor so reported paths can be related back to the
      // configured root.
      final Path workTree = resolveSymlinks(workTreePath);
      final boolean followedSymlink = !Objects.equals(workTree, workTreePath);

      final EntryStack stack = new EntryStack(workTree, precomposeUnicode);

      ignoreMatcher = GitIgnoreRules.create(workTree, gitDir, excludeFile, pathsIgnoreCase);
      final GitIgnoreRules sparseMatcher = GitIgnoreRules.createSparse(workTree, gitDir, sparseCheckout, pathsIgnoreCase);
      attributesMatcher = GitAttributesFile.create(workTree, pathsIgnoreCase, evaluateLfs);

      // Single-element array so the visitor can flag cancellation back to this method.
      final boolean[] aborted = new boolean[1];
      final Set allMatchingPaths = new HashSet();

      final LazyEntry lazyEntry = new LazyEntry(attributesMatcher, traversalSession);
      final IndexStatusEntry indexStatus = new IndexStatusEntry();

      final List pathScanRequests = new ArrayList();

      // Marks index entries already handled during the walk, sized to the index entry count;
      // processEntry also marks into it and throws if an entry arrives twice.
      final ModifiedSet filesInScan = new ModifiedSet(indexState.getIndex().getEntries().getCount());

      final DirectoryWalker directoryWalker = new DirectoryWalker(precomposeUnicode);
      // The visitor reports walked paths and queues PathScanRequests for index entries left to
      // handle after the walk.
      directoryWalker.walk(workTree, new StatusVisitor(this, workTree, listener, aborted, stack, wtRanges, filesInScan, sparseMatcher, scanResult, indexStatus, pathsIgnoreCase, followedSymlink, workTreePath, lazyEntry, pathScanRequests));

      // Matcher completion and the empty-attributes check run only for a complete walk, since a
      // cancelled walk may leave them partly processed.
      if (!aborted[0]) {
        ignoreMatcher.finish();
        attributesMatcher.checkEmpty();
      }

      // Deduplicates the queued requests: a request for an entry already seen in this loop, or
      // already handled during the walk, is skipped.
      final ModifiedSet scannedFiles = new ModifiedSet(indexState.getIndex().getEntries().getCount());
      for (final Object e1 : pathScanRequests) {
        final PathScanRequest request = (PathScanRequest)e1;
        final IndexEntry indexEntry = request.fileInfo;

        // Tree entries are marked separately from file entries with the same key.
        final boolean unlocked = indexEntry.isTree();
        if (scannedFiles.isMarked(indexEntry, unlocked)) {
          continue;
        }

        scannedFiles.markAdded(indexEntry, unlocked);
        if (filesInScan.isMarked(indexEntry, unlocked)) {
          continue;
        }

        // indexStatus is one shared object reused for every request, so isTracked must be set
        // before each processEntry call.
        indexStatus.isTracked = request.isTracked;

        processEntry(
                request.path, indexEntry, listener, ignoreMatcher, sparseMatcher, attributesMatcher, wtRanges,
                scanResult, allMatchingPaths, indexStatus, request.isDirectory, filesInScan, aborted[0]
        );
      }

      // Cancellation is reported only after the queued requests ran; the lock is not ended on this
      // path.
      if (aborted[0]) {
        throw new CancelException();
      }

      // Every directory pushed on the entry stack during the walk must have been popped by the
      // visitor.
      Preconditions.checkState(stack.isEmpty(), "stack.isEmpty()");

      this.scanLock.endScan();

      // Each path sent to the listener must also appear in the ScanResult; otherwise the
      // directories, files and sent paths are dumped into the exception message.
      if (assertionsEnabled) {
        for (final Object sentFile : sentFiles) {
          final FilePathSpec path = (FilePathSpec)sentFile;
          if (!scanResult.contains(path)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("PROBLEM:\n");
            sb.append(path.getPath()).append("\n");
            sb.append("SCANNED (DIRS):\n");
            final ScanRanges wtRanges2 = scanResult.getDirectories();
            final Set directoryPaths = wtRanges2.getPaths();
            for (final Object o : directoryPaths) {
              final FilePathSpec key = (FilePathSpec)o;
              sb.append(key).append(": ").append(wtRanges2.get(key)).append("\n");
            }
            sb.append("SCANNED (FILES):\n");
            for (final Object o : scanResult.getFiles()) {
              final FilePathSpec file = (FilePathSpec)o;
              sb.append(file).append("\n");
            }
            sb.append("SENT:\n");
            for (final Object item : sentFiles) {
              final FilePathSpec sent = (FilePathSpec)item;
              sb.append(sent).append("\n");
            }
            throw new IllegalTimestampException(sb.toString());
          }
        }
      }

      return scanResult;
    } catch (final IOException e) {
      throw new RepoException(e);
    }
  }

  public GitIgnoreRules getIgnoreMatcher() {
    return ignoreMatcher;
  }

  /**
   * Collects statusMap paths whose record is present and not CLEAN; paths without a record are
   * left out. A new set is built on each call.
   */
  public Set getModifiedPaths() {
    final Set paths = new HashSet();
    for (final Object o : statusMap.getPaths()) {
      final FilePathSpec path = (FilePathSpec)o;

      final StatusRecord status = statusMap.getStatus(path);
      if (status != null && status.getState() != EntryState.CLEAN) {
          paths.add(path);
      }
    }

    return paths;
  }

  /**
   * A null precomposeUnicode, meaning unsupported, counts as false.
   */
  public boolean isPrecomposeUnicode() {
    return Boolean.TRUE.equals(precomposeUnicode);
  }

  public boolean isScanned() {
    return scanned;
  }

  public ScanLock getScanLock() {
    return scanLock;
  }

  /**
   * Returns the EOL converter held by the index state, despite the method name.
   */
  @NotNull
  EolConverter getRepoConfig() {
    return indexState.getEolConverter();
  }

  /**
   * Creates a ScanWalker over the work tree root whose attribute lookup builds a GitAttributes2
   * for each path it is asked about, honouring the scanner's case sensitivity.
   */
  @NotNull
  ScanWalker createWalker(final long entriesCount) {
    final ScanWalker result = ScanWalker.create(
            workTreeSource.getRoot(),
            (path) -> GitAttributes2.forPath(workTreeSource.getRoot(), path, matchOptions.isIgnoreCase()).getAttributes(path),
            entriesCount,
            workingDir,
            repoConfig,
            lfsCache,
            fastRefresh
    );

    return result;
  }

  /**
   * Handles one index entry and, for directories, its children recursively. Files and submodules
   * without an object id are emitted directly; submodules report their own status; directories
   * consult processPath to decide whether to descend. Each entry passes through here at most once
   * per scan, and duplicate paths end at the allMatchingPaths check.
   */
  private void processEntry(@NotNull FilePathSpec entryPathSpec, @NotNull IndexEntry entry, @NotNull GitEventListener listener, @NotNull GitIgnoreRules ignoreMatcher, @Nullable GitIgnoreRules sparseMatcher,
                            @NotNull GitAttributesFile attributesMatcher, ScanRoot wtRanges, ScanResult scanResult, @NotNull Set allMatchingPaths, @NotNull IndexStatusEntry indexStatus, boolean isDirectory,
                            @NotNull ModifiedSet filesInScan, final boolean aborted) throws IOException, RepoException {
    // An entry arriving twice within one scan means the walk and the queued requests overlapped;
    // this is treated as an error.
    if (filesInScan.isMarked(entry, isDirectory)) {
      throw new NonUniqueKeyException("missing-entry-already-processed.2", entry.getPath().getPath());
    }
    filesInScan.markAdded(entry, isDirectory);

    // entryPathSpec is the parent path; the entry's own name is appended, so parent "a" and entry
    // "a/b.txt" give "a/b.txt".
    final FilePathSpec path = entryPathSpec.child(entry.getPath().getName());

    if (!allMatchingPaths.add(path)) {
      return;
    }

    // When the path is already in scanResult, null is passed below so it is not recorded twice.
    boolean isDirty = !scanResult.contains(path);

    // && binds tighter than ||, so this reads: (a file, or a submodule without an index id) and
    // not queued as a directory.
    if ((entry.getKind() == NodeKind.file || entry.isSubmodule() && entry.getIndexId() == null) && !isDirectory) {
      if (wtRanges.contains(path, true)) {
        indexStatus.objectInfo = FileKind.FILE;
        emitEntries(path, indexStatus, entry, null, ignoreMatcher, sparseMatcher, attributesMatcher, isDirty ? scanResult : null, listener, isDirectory);
      }
      return;
    }

    boolean ignoreSubTree = false;
    // A submodule emits its note once when in range; ignoreSubTree then tells processPath the
    // children are already accounted for.
    if (entry.getKind() == NodeKind.submodule && !isDirectory) {
      if (wtRanges.contains(path, true)) {
        emitSubmodule(path, sparseMatcher, isDirty ? scanResult : null, listener);
        ignoreSubTree = true;
      }

      // Submodules without an index id or with BASE or THEIRS conflict stages stop here; others
      // continue to the directory handling below.
      if (needsStatusLookup(entry)) {
        return;
      }
    }

    final ScanMode scanMode = wtRanges.getScanMode(path, false);
    // Nothing to do when neither this path nor anything below it is in range.
    if (!wtRanges.containsBelow(path) && scanMode == null) {
      return;
    }

    boolean shouldDescend = true;
    // With no scan mode the path itself is not reported, but its children are still visited
    // because something below is in range.
    if (scanMode != null) {
      shouldDescend = processPath(path, scanMode, ignoreMatcher, sparseMatcher, statusMap, false, ignoreSubTree, workTreeSource, environment, scanResult, listener);
    }

    if (shouldDescend) {
      final IndexEntry[] childEntries = entry.getChildren();
      for (final IndexEntry childEntry : childEntries) {
        processEntry(path, childEntry, listener, ignoreMatcher, sparseMatcher, attributesMatcher, wtRanges, scanResult, allMatchingPaths, indexStatus, false, filesInScan, aborted);
      }
    }
  }

  /**
   * Reports inaccessible nested repositories under a directory that the walk did not see on disk
   * and that have no index entry at their first component there. Their intermediate directories
   * are reported as TRACKED with ScanMode.NONE and the repositories as INACCESSIBLE, both in
   * natural sort order.
   */
  private void reportMissing(final StackEntry entry, final ScanResult scanResult, final GitEventListener eventListener) {
    if (entry.recursive) {
      return;
    }

    final PathStatus pathStatus = entry.status;
    // Only relevant when nested repositories exist and submodule loading is enabled.
    if (!statusMap.hasNestedRepos() || !SubmoduleLoader.ENABLED) {
      return;
    }

    final FilePathSpec directory = pathStatus.getPath();

    // Intent-to-add entries are excluded so they do not count as present in the index.
    final Set filteredIndexAt = new HashSet();
    for (final IndexEntry indexEntry : pathStatus.getEntries()) {
      if (!indexEntry.isIntentToAdd()) {
        filteredIndexAt.add(indexEntry.getPath());
      }
    }

    final Set indexedOnlyDirectories = new HashSet();
    final Set inaccessibleSubmodules = new HashSet();

    // Sorting gives a stable order for the events fired below.
    for (final Object o : Lists.sorted(statusMap.getPaths(), NaturalComparator.INSTANCE)) {
      final FilePathSpec entryPathSpec = (FilePathSpec)o;

      final FilePathSpec path = entryPathSpec.relativeTo(directory);
      if (path == null || path.isEmpty()) {
        continue;
      }

      final StatusRecord status = statusMap.getStatus(entryPathSpec);
      if (status == null || status.getState() != EntryState.INACCESSIBLE) {
        continue;
      }

      final FilePathSpec entryPath = Preconditions.checkNotNull(path.firstComponent());
      final FilePathSpec matchingPathSpec = directory.child(entryPath);
      // Skipped when the first component below the directory was seen on disk or is in the
      // filtered index.
      if (entry.seenPaths.contains(Preconditions.checkNotNull(entryPath)) || filteredIndexAt.contains(matchingPathSpec)) {
        continue;
      }

      // Collects each ancestor between the repository and the directory, exclusive; for directory
      // "a" and entry "a/b/c/sub" it adds "a/b/c" and "a/b".
      FilePathSpec parent = entryPathSpec.getParent();
      while (!parent.equals(directory)) {
        indexedOnlyDirectories.add(parent);
        parent = parent.getParent();
      }

      // A repository added earlier as another's ancestor is reported as a repository, not as a
      // directory.
      indexedOnlyDirectories.remove(entryPathSpec);
      inaccessibleSubmodules.add(entryPathSpec);
    }

    for (final Object indexedOnlyDirectory : Lists.sorted(indexedOnlyDirectories, NaturalComparator.INSTANCE)) {
      final FilePathSpec gitPath = (FilePathSpec)indexedOnlyDirectory;
      fireFileChanged(new ScanDecision(gitPath, gitPath, DecisionKind.TRACKED), ScanMode.NONE, eventListener);
      scanResult.record(gitPath, ScanMode.NONE);
    }

    for (final Object o : Lists.sorted(inaccessibleSubmodules, NaturalComparator.INSTANCE)) {
      final FilePathSpec gitPath = (FilePathSpec)o;
      final StatusNote status = new StatusNote(gitPath, gitPath, null, EntryState.INACCESSIBLE, null);
      fireStatusUpdated(status, eventListener);
      scanResult.record(gitPath);
    }
  }

  /**
   * Turns a path's decision into events and a recorded scan mode, returning whether the caller
   * should descend. Ignored paths, and untracked paths when descendUntracked is off, are recorded
   * with ScanMode.NONE and not descended; paths hidden by sparse rules are dropped silently.
   */
  final boolean processPath(@NotNull FilePathSpec path, @NotNull ScanMode scanMode, @NotNull GitIgnoreRules ignoreMatcher, @Nullable GitIgnoreRules sparseMatcher, @NotNull StatusMap statusMap, boolean isDirectory, boolean childrenDirty, WorkTreeSource ws, ConfigScope2 configPath, ScanResult scanResult, @NotNull GitEventListener listener) throws IOException {
    final ScanDecision change = decide(path, isDirectory, ws, indexState, ignoreMatcher, statusMap, configPath);
    if (change == null) {
      // A null decision on a nested repository root becomes an UNTRACKED status unless
      // childrenDirty says its contents were already reported.
      if (isRepositoryRoot(resolveWorkTreePath(path, ws), configPath) && !childrenDirty) {
        final StatusNote status = new StatusNote(path, path, null, EntryState.UNTRACKED, null);
        fireStatusUpdated(status, listener);
        scanResult.record(path, ScanMode.NONE);
      }
      return false;
    }

    final DecisionKind decision = change.getKind();
    // A skipped path that is still visible under the sparse rules continues below and is reported
    // and descended.
    if (decision == DecisionKind.SKIPPED) {
      if (!isVisible(path, sparseMatcher)) {
        traceLog(" ... is skipped.");
        return false;
      }
    }

    // The decision is fired before the ignored and untracked checks, so the listener also sees
    // those.
    fireFileChanged(change, scanMode, listener);

    if (decision == DecisionKind.IGNORED) {
      traceLog(" ... is ignored.");
      scanResult.record(path, ScanMode.NONE);
      return false;
    } else if (decision == DecisionKind.UNTRACKED && !descendUntracked) {
      traceLog(" ... is untracked, but not descending into untracked.");
      scanResult.record(path, ScanMode.NONE);
      return false;
    }

    // Only descended paths are recorded with the caller's scan mode.
    scanResult.record(path, scanMode);
    return true;
  }

  /**
   * Instance bridge to the static emitEntries: supplies the scanner's state and a callback that
   * fires each StatusChange, records its index path in pathMap, records its path in scanResult
   * when one is given, and, with assertions, remembers it in sentFiles.
   */
  final void emitEntries(FilePathSpec path, @NotNull BaseStatusEntry entryInfo, IndexEntry indexEntry, @Nullable List dirtyIndexWithMatchingPath, @NotNull GitIgnoreRules ignoreMatcher, @Nullable GitIgnoreRules sparseMatcher, GitAttributesFile attributesMatcher, @Nullable ScanResult scanResult, @NotNull GitEventListener listener, boolean isDirectory) throws IOException, RepoException {
    // LFS pointer validation applies only to non-directory entries.
    final LfsPointerValidator pointerValidationListener = !isDirectory ? lfsStateEvaluator : null;
    emitEntries(path, entryInfo, indexEntry, dirtyIndexWithMatchingPath, indexState, ignoreMatcher, sparseMatcher, attributesMatcher, filterContext, pointerValidationListener, workTreeSource, environment, listener, (Consumer<StatusChange>) (statusUpdate) -> {
      fireRepositoryChanged(statusUpdate, listener);

      final FilePathSpec statusPath = statusUpdate.getIndexPath();
      pathMap.put(statusPath, statusPath);

      final FilePathSpec sendPath = statusUpdate.getPath();
      if (scanResult != null) {
        scanResult.record(sendPath);
      }

      if (assertionsEnabled) {
        sentFiles.add(sendPath);
      }
    });
  }

  /**
   * Builds and fires the submodule's status note when statusMap has a record for it, and records
   * the path when scanResult is non-null even if no note was produced.
   */
  private void emitSubmodule(@NotNull FilePathSpec path, @Nullable GitIgnoreRules sparseMatcher, @Nullable ScanResult scanResult, @NotNull GitEventListener listener) throws IOException {
    final StatusNote status = buildSubmoduleStatus(path, indexState, statusMap, sparseMatcher);
    if (isLoggingEnabled(false)) {
      traceLog(" Submodule status for " + path + " is " + status);
    }

    if (status != null) {
      final FilePathSpec indexPath = status.getIndexPath();
      pathMap.put(indexPath, indexPath);
      traceSubmodule(status, workTreeSource);
      fireStatusUpdated(status, listener);
    }

    if (scanResult != null) {
      scanResult.record(path);
    }
  }

  /**
   * True when decide yields a decision other than SKIPPED or IGNORED for the path treated as a
   * directory; a null decision counts as false.
   */
  private boolean hasTrackedStatus(FilePathSpec path) throws IOException {
    final ScanDecision change = decide(path, true, workTreeSource, indexState, ignoreMatcher, statusMap, environment);
    final DecisionKind decision = change != null ? change.getKind() : null;
    return decision != null && decision != DecisionKind.SKIPPED && decision != DecisionKind.IGNORED;
  }

  /**
   * True for a missing entry, an entry without an index id, or a conflict entry whose stage mask
   * includes BASE or THEIRS.
   */
  private boolean needsStatusLookup(@Nullable IndexEntry indexEntry) {
    if (indexEntry != null && indexEntry.getIndexId() != null) {
      final int stage = indexEntry.getStageMask();
      return ConflictStage.isSet(stage, ConflictStage.BASE) || ConflictStage.isSet(stage, ConflictStage.THEIRS);
    } else {
      return true;
    }
  }

  /**
   * Refreshes the index only when the admin directory's lfs/objects exists and is not empty,
   * returning whether the refresh ran.
   */
  private static boolean updateLfsStates(@NotNull IndexSource loader, @NotNull ProcessRunner processRunner, boolean refreshForce) throws RepoException {
    final Path lfsObjectsPath = loader.getGitDir().resolve("lfs/objects");
    if (!Files.isDirectory(lfsObjectsPath)) {
      return false;
    }

    if (StreamUtil.isEmptyDirectory(lfsObjectsPath)) {
      return false;
    }

    log.info("Updating Git-LFS states");

    final UpdateIndexCommand command = new UpdateIndexCommand(new WorkTreeSource(loader.getWorkTree()), processRunner);
    command.refreshIndex(false, refreshForce);
    return true;
  }

  /**
   * Resolution failures surface as IOException so callers need only one checked exception type.
   */
  private static boolean isRepositoryRootAt(@NotNull FilePathSpec path, @NotNull WorkTreeSource ws, @NotNull ConfigScope2 configPath) throws IOException {
    try {
      final Path wtPathSpec = ws.resolve(path);
      return isRepositoryRoot(wtPathSpec, configPath);
    } catch (PathResolveException e) {
      throw new IOException(e);
    }
  }

  /**
   * Logs "F" followed by the index status symbol, the worktree code (blank without index status),
   * the path and the index path, then notifies the listener.
   */
  private static void fireRepositoryChanged(@NotNull StatusChange statusUpdate, @NotNull GitEventListener listener) {
    if (log.isTraceEnabled()) {
      final char indexFlags = statusUpdate.getFlags().getStatus().getSymbol();
      final StatusEntry2 status = statusUpdate.getIndexStatus();
      final char worktreeFlags = status != null ? status.getType().getCode() : ' ';
      log.trace("F " + indexFlags + " " + worktreeFlags + " " + statusUpdate.getPath() + " " + "[" + statusUpdate.getIndexPath() + "]");
    }

    listener.onRepositoryChanged(statusUpdate);
  }

  /**
   * Trace line "D" carries the decision code, path and index path.
   */
  private static void fireFileChanged(@NotNull ScanDecision change, @NotNull ScanMode scanMode, @NotNull GitEventListener listener) {
    if (log.isTraceEnabled()) {
      final String changeCode = change.getKind().getCode();
      log.trace("D " + changeCode + "   " + change.getPath() + " " + "[" + change.getIndexPath() + "]");
    }

    listener.onFileChanged(change, scanMode);
  }

  /**
   * Trace line "S" carries the state code and worktree code, blank when there is no index status.
   */
  private static void fireStatusUpdated(@NotNull StatusNote status, @NotNull GitEventListener listener) {
    if (log.isTraceEnabled()) {
      final char indexFlags = status.getState().getCode();
      final StatusEntry2 statusInfo = status.getIndexStatus();
      final char worktreeFlags = statusInfo != null ? statusInfo.getType().getCode() : ' ';
      final String statusCode = indexFlags + " " + worktreeFlags;
      log.trace("S " + statusCode + " " + status.getPath() + " " + "[" + status.getIndexPath() + "]");
    }

    listener.onStatusUpdated(status);
  }

  /**
   * Creates the scan lock, requires a work tree and reads core.ignorecase, core.sparsecheckout
   * and, when supported, core.precomposeunicode (null otherwise). LFS state evaluation and LFS
   * filters are enabled only when requested and the repository has an lfs directory or
   * forceRecursive is set.
   */
  private static StatusScanner2 create(IndexSnapshot index, @NotNull ScanContext context, boolean scanUntracked, boolean evaluateLfsState, boolean evaluateLfsFilters, boolean forceRecursive, boolean fastRefresh) throws RepoException {
    final ScanLock scanLock = new ScanLock();
    scanLock.init();

    final Repository3 repo = context.getRepository();

    final Path workTreePath = repo.getWorkTreeDir();
    if (workTreePath == null) {
      throw new RepoException("Repository has no working tree.");
    }

    final boolean ignoreCase = GitConfigUtil.getBoolean(repo, "core", "ignorecase", false);
    final boolean isSparse = GitConfigUtil.getBoolean(repo, "core", "sparsecheckout", false);
    final Boolean precomposeUnicode = context.isPrecomposeUnicodeSupported() ? Boolean.valueOf(GitConfigUtil.getBoolean(repo, "core", "precomposeunicode", false)) : null;
    final ConfigScope2 environment = repo.getOptions();
    final StatOptions ignoreSource = context.getIgnoreSource();
    final StatusScanner indexState = StatusScanner.openIfExists(index, repo, environment, ignoreSource.getComparisonOptions());

    final WorkTreeSource ws = new WorkTreeSource(workTreePath);
    final Path gitDir = repo.getAdminPath();

    final Path excludeFile = findExcludesFile(workTreePath, repo.getConfig2(), environment);

    final boolean lfsConfigured = hasLfsDir(repo) || forceRecursive;
    final boolean evaluateLfsState2 = evaluateLfsState && lfsConfigured;
    final boolean evaluateLfsFilters2 = evaluateLfsFilters && lfsConfigured;

    // WalkOptions receives the requested LFS-state flag both before and after gating on
    // lfsConfigured.
    final WalkOptions matchOptions = new WalkOptions(ignoreCase, lfsConfigured, evaluateLfsState, evaluateLfsState2);
    // The validator checks each object id through isLfsPointer against this repository.
    final LfsPointerValidator lfsStateListener = evaluateLfsState2 ? (id) -> StatusScanner2.isLfsPointer(id, repo) : null;
    return new StatusScanner2(ws, gitDir, indexState, matchOptions, scanUntracked, lfsStateListener, ignoreSource, isSparse, precomposeUnicode, excludeFile, environment, context.getLfsCache(), scanLock, fastRefresh, evaluateLfsFilters2);
  }

  /**
   * Follows a chain of symbolic links until a non-link remains, resolving a relative target
   * against the link's parent directory; so /w linking to "real" gives /real. The end result must
   * be a directory, else RepoException.
   */
  private static Path resolveSymlinks(Path path) throws IOException, RepoException {
    while (Files.isSymbolicLink(path)) {
      Path link = Files.readSymbolicLink(path);
      if (!link.isAbsolute()) {
        link = path.getParent().resolve(link);
      }
      path = link;
    }
    if (!Files.isDirectory(path)) {
      throw new RepoException("Path '" + path + "' is not directory.");
    }
    return path;
  }

  /**
   * Maps repositoryPath from under path to under environmentPath: path /r, repositoryPath /r/sub
   * and environmentPath /w give /w/sub. With assertions both real paths must match; a missing file
   * skips the check.
   */
  private static Path resolveWorkTreePath(Path repositoryPath, Path path, Path environmentPath) throws IOException {
    final Path result = environmentPath.resolve(path.relativize(repositoryPath));
    if (assertionsEnabled) {
      try {
        Preconditions.check(FileUtil.toRealPath(result).equals(FileUtil.toRealPath(repositoryPath)));
      } catch (final NoSuchFileException unused) {
        // Unable to verify.
      }
    }
    return result;
  }

  /**
   * Points the lazy entry at excludeFile; a null source marks it absent and fallback-only.
   * fallbackOnly is not reset when a source is given.
   */
  private static void setDelegate(Path excludeFile, FileInfo source, LazyEntry entry) {
    entry.file = excludeFile;

    if (source == null) {
      entry.fallbackOnly = true;
      entry.exists = false;
      entry.delegate = null;
    } else {
      entry.exists = true;
      entry.delegate = source;
    }
  }

  /**
   * Falls back to Config.USER_HOME when the environment has no user home.
   */
  private static Path getWorkingDirectory(final ConfigScope2 environment) {
    final File directory = environment.getUserHome();
    return directory != null ? directory.toPath() : Paths.get(Config.USER_HOME);
  }

  private static boolean isIgnored(FilePathSpec path, boolean isDirectory, GitIgnoreRules ignoreMatcher) throws IOException {
    if (log.isDebugEnabled()) {
      log.debug("Checking ignore for " + path + " (directory=" + isDirectory + ")");
    }
    return ignoreMatcher.matches(path, isDirectory);
  }

  /**
   * Without sparse rules every path is visible; otherwise a match in the sparse rules, tested as a
   * directory, counts as visible.
   */
  private static boolean isVisible(@NotNull FilePathSpec path, @Nullable GitIgnoreRules sparseMatcher) throws IOException {
    return sparseMatcher == null || isIgnored(path, true, sparseMatcher);
  }

  /**
   * The result always equals path; when the index entry's path is equal, that instance is returned
   * instead.
   */
  private static FilePathSpec resolveIndexPath(@NotNull FilePathSpec path, @Nullable IndexEntry indexEntry) {
    if (indexEntry == null) {
      return path;
    }

    final FilePathSpec indexPath = indexEntry.getPath();
    if (path.equals(indexPath)) {
      return indexPath;
    }
    return path;
  }

  /**
   * Builds a submodule's status note from statusMap, or null when statusMap has no record.
   * Skip-worktree entries become SKIPPED, or null when hidden by the sparse rules; assume-valid
   * entries become ASSUME_VALID_MODIFIED for MODIFIED or NEW_COMMITS and ASSUME_VALID otherwise.
   */
  @Nullable
  private static StatusNote buildSubmoduleStatus(FilePathSpec path, StatusScanner indexState, StatusMap statusMap, @Nullable GitIgnoreRules sparseMatcher) throws IOException {
    final StatusRecord status = statusMap.getStatus(path);
    if (status == null) {
      return null;
    }

    final IndexEntry indexEntry = indexState.getEntry(path, false);
    final FilePathSpec indexPath = indexEntry != null ? indexEntry.getPath() : path;
    final FilePathSpec left = resolveIndexPath(path, indexEntry);

    final ConflictKind conflictInfo = indexEntry != null ? IndexSnapshot.getConflictInfo(indexEntry) : null;

    final boolean assumeValid = indexEntry != null && indexEntry.isAssumeValid();
    final boolean modeSkipWorkTree = indexEntry != null && indexEntry.isSkipWorktree();

    final FileStatus left2 = status.getFileStatus();

    EntryState right = Preconditions.checkNotNull(status.getState());

    if (modeSkipWorkTree) {
      if (!isVisible(left, sparseMatcher)) {
        return null;
      }
      right = EntryState.SKIPPED;
    } else if (assumeValid) {
      if (right == EntryState.MODIFIED || right == EntryState.NEW_COMMITS) {
        right = EntryState.ASSUME_VALID_MODIFIED;
      } else {
        right = EntryState.ASSUME_VALID;
      }
    }

    final ObjectKey oursIndexId = indexEntry != null ? indexEntry.getIndexId() : null;
    final ObjectKey theirsIndexId = indexEntry != null ? indexEntry.getTheirsObjectId() : null;
    // Index status exists only with a file status and at least one object id, which implies
    // indexEntry is non-null; it uses the gitlink mode, the submodule flag and -1 for time and
    // size.
    final StatusEntry2 statusInfo = left2 != null && (oursIndexId != null || theirsIndexId != null) ? new StatusEntry2(left2, oursIndexId, theirsIndexId, FileMode2.GITLINK, conflictInfo, true, indexEntry.isResolved(), -1L, -1L) : null;
    return new StatusNote(indexPath, left, statusInfo, right, status.getDetails());
  }

  /**
   * Classifies a path for processPath. Entries carrying an ours or theirs object id are dropped
   * first, so only id-less entries influence the result. A skip-worktree entry gives SKIPPED; for
   * files, tree status gives INDEXED, and otherwise TRACKED when statusMap has children, else
   * null; directories follow the ignore and nested repository checks below.
   */
  @Nullable
  private static ScanDecision decide(FilePathSpec path, boolean isDirectory, WorkTreeSource ws, StatusScanner indexState, GitIgnoreRules ignoreMatcher, StatusMap statusMap, ConfigScope2 configPath) throws IOException {
    IndexEntry entryInfo = indexState.getEntry(path, true);

    if (entryInfo != null && (entryInfo.getIndexId() != null || entryInfo.getTheirsObjectId() != null)) {
      entryInfo = null;
    }

    final FilePathSpec indexPath = entryInfo != null ? entryInfo.getPath() : path;

    final FilePathSpec left = resolveIndexPath(path, entryInfo);

    final DecisionKind decision;
    if (entryInfo != null && entryInfo.isSkipWorktree()) {
      decision = DecisionKind.SKIPPED;
    } else if (!isDirectory) {
      // With no statusMap, hasChanges is true here only when an entry exists and is a tree.
      if (!hasChanges(left, indexState, null)) {
        if (statusMap.getChildren(left).isEmpty()) {
          return null;
        }
        decision = DecisionKind.TRACKED;
      } else {
        decision = DecisionKind.INDEXED;
      }
    } else if (!left.isEmpty() && !hasChanges(left, indexState, statusMap)) {
      if (isIgnored(left, true, ignoreMatcher)) {
        decision = DecisionKind.IGNORED;
      } else {
        // A nested repository is reported separately.
        if (isRepositoryRoot(resolveWorkTreePath(left, ws), configPath)) {
          return null;
        }
        // A kept entry has neither id, so this reduces to whether an entry exists.
        if (entryInfo != null && (entryInfo.getIndexId() != null || entryInfo.getTheirsObjectId() == null)) {
          decision = DecisionKind.TRACKED;
        } else {
          decision = DecisionKind.UNTRACKED;
        }
      }
    } else {
      decision = DecisionKind.TRACKED;
    }
    return new ScanDecision(indexPath, left, decision);
  }

  /**
   * Without an entry, only status children under nested repositories count; with one, being a tree
   * or having status children counts.
   */
  private static boolean hasChanges(@NotNull FilePathSpec path, @NotNull StatusScanner indexState, @Nullable StatusMap statusMap) {
    final IndexEntry entry = indexState.getEntry(path, true);

    if (entry == null) {
      if (statusMap != null && statusMap.hasNestedRepos()) {
        return statusMap.getChildren(path).size() > 0;
      }
      return false;
    }

    return entry.isTree() || (statusMap != null && statusMap.getChildren(path).size() > 0);
  }

  /**
   * Builds the StatusChange records for one path and passes each to recordListener. Missing
   * entries or entries without object ids, and entries without any mode, become untracked or
   * ignored notifications when the file exists. Otherwise the index status is combined with the
   * worktree comparison into status flags and an LFS check; additional MISSING records may follow
   * for same-directory variants.
   */
  private static void emitEntries(@NotNull FilePathSpec path, @NotNull BaseStatusEntry entryInfo, @Nullable IndexEntry indexEntry, @Nullable List dirtyIndexEntriesWithMatchingPath, @NotNull StatusScanner indexState, @NotNull GitIgnoreRules ignoreMatcher, @Nullable GitIgnoreRules sparseMatcher, @NotNull GitAttributesFile attributesMatcher, @NotNull FilterContext filterContext, @Nullable LfsPointerValidator pointerValidationListener, @NotNull WorkTreeSource workTreeSource, @NotNull ConfigScope2 environment, @NotNull CancellationCheck2 cancellationListener, @NotNull Consumer recordListener) throws IOException, RepoException {
    // objectIdOf prefers the theirs id, so this is null only when both ids are absent.
    if (indexEntry == null || objectIdOf(indexEntry) == null) {
      final StatusChange statusEntry = buildUntrackedNotification(path, entryInfo, ignoreMatcher, path, false, pointerValidationListener, attributesMatcher);
      if (statusEntry != null) {
        recordListener.accept(statusEntry);
      }
      return;
    }

    // The base mode stands in when the entry has no file mode of its own.
    FileMode2 fileMode = indexEntry.getFileMode();
    if (fileMode == null) {
      fileMode = indexEntry.getBaseMode();
    }
    if (fileMode == null) {
      final StatusChange statusEntry = buildUntrackedNotification(path, entryInfo, ignoreMatcher, path, dirtyIndexEntriesWithMatchingPath != null, pointerValidationListener, attributesMatcher);
      if (statusEntry != null) {
        recordListener.accept(statusEntry);
      }
      return;
    }
    final ObjectKey oursIndexId = indexEntry.getIndexId();
    final ObjectKey theirsIndexId = indexEntry.getTheirsObjectId();
    if (oursIndexId == null && theirsIndexId == null) {
      throw new IllegalTimestampException(indexEntry.getPath().toString());
    }
    IndexEntry resolvedIndexEntry = indexEntry;
    // A dirty entry with exactly this path replaces the index entry; the first match wins.
    if (dirtyIndexEntriesWithMatchingPath != null) {
      for (final Object ent : dirtyIndexEntriesWithMatchingPath) {
        IndexEntry dirtyIndexEntry = (IndexEntry)ent;
        if (path.equals(dirtyIndexEntry.getPath())) {
          resolvedIndexEntry = dirtyIndexEntry;
          break;
        }
      }
    }
    final FileStatus left = StatusScanner.getModificationType(resolvedIndexEntry);
    if (left == null) {
      throw new IllegalTimestampException(resolvedIndexEntry.getPath().toString());
    }
    final FilePathSpec indexPath = resolvedIndexEntry.getPath();
    final FilePathSpec gitPath = resolveIndexPath(path, resolvedIndexEntry);
    final boolean assumeValid = resolvedIndexEntry.isAssumeValid();
    final boolean modeSkipWorkTree = resolvedIndexEntry.isSkipWorktree();
    final StatusEntry2 indexStatus = new StatusEntry2(left, oursIndexId, theirsIndexId, fileMode, IndexSnapshot.getConflictInfo(resolvedIndexEntry), resolvedIndexEntry.isSubmodule(), resolvedIndexEntry.isResolved(), resolvedIndexEntry.getModifiedNanos(), resolvedIndexEntry.getSize());
    final LfsCheck lfsCheck;
    // LFS is checked only with a validator and an ours id; a path with LFS attributes whose blob
    // is not a valid pointer is marked LfsStatus.expected instead.
    if (pointerValidationListener != null && oursIndexId != null) {
      final FilterEntry filterStatus = filterContext.getFilter(indexPath);
      LfsStatus pointerStatus = attributesMatcher.getAttributesFor(indexPath);
      if (pointerStatus != null) {
        pointerStatus = pointerValidationListener.isValidLfsPointer(oursIndexId) ? pointerStatus : LfsStatus.expected;
      }
      lfsCheck = pointerStatus != null ? new LfsCheck(pointerStatus, filterStatus) : LfsCheck.NONE;
    } else {
      lfsCheck = LfsCheck.NONE;
    }
    // An untracked directory is not compared with the index and goes to the missing-path handling
    // below.
    final boolean isDirty = !entryInfo.isTracked && entryInfo.getFileKind() == FileKind.DIR;
    boolean exists = entryInfo.exists();
    if (exists && !isDirty) {
      final FileStatus2 worktreeStatus;
      Modification modInfo;
      // Order matters: inaccessible first (which also clears exists), then intent-to-add (dropping
      // the modification), added files as ignored or untracked, assume-valid, an unmodified file
      // taking its index status, and finally content versus metadata changes.
      if (!modeSkipWorkTree) {
        entryInfo.path = gitPath;
        modInfo = indexState.getModification(resolvedIndexEntry, entryInfo, cancellationListener);
        if (modInfo != null && modInfo.isInaccessible()) {
          worktreeStatus = FileStatus2.INACCESSIBLE;
          exists = false;
        } else if (modInfo != null && resolvedIndexEntry.isIntentToAdd()) {
          worktreeStatus = FileStatus2.INTENT_TO_ADD;
          modInfo = null;
        } else if (left == FileStatus.ADDED) {
          worktreeStatus = statusForIgnored(gitPath, ignoreMatcher);
        } else if (assumeValid) {
          if (modInfo == null) {
            worktreeStatus = FileStatus2.ASSUMED;
          } else {
            worktreeStatus = FileStatus2.ASSUMED_BUT_MODIFIED;
          }
        } else if (modInfo == null) {
          if (left == FileStatus.MODIFIED) {
            worktreeStatus = FileStatus2.MODIFIED;
          } else if (left == FileStatus.RENAMED) {
            worktreeStatus = FileStatus2.RENAMED;
          } else {
            worktreeStatus = FileStatus2.UNCHANGED;
          }
        } else {
          if (modInfo.isContentChanged()) {
            worktreeStatus = FileStatus2.CONTENT_MODIFIED;
          } else {
            worktreeStatus = FileStatus2.MODIFIED;
          }
        }
      } else {
        worktreeStatus = FileStatus2.SKIPPED;
        modInfo = null;
      }
      // Each only-flag is false when there is no modification.
      final boolean hasOnlyDateUpdate = modInfo != null && modInfo.isDateOnly();
      final boolean hasOnlyPermissionNotifications = modInfo != null && modInfo.isPermissionOnly();
      final boolean hasOnlyEolChanges = modInfo != null && modInfo.isEolOnly();
      final boolean hasOnlySimpleModifications = modInfo != null && modInfo.isSimple();
      // Equality information is kept only for conflicted entries that differ on disk.
      final EqualityResult equalityResult = left == FileStatus.CONFLICTED && modInfo != null ? EqualityResult.fromComparison(modInfo) : null;
      final StatusFlags statusFlags = new StatusFlags(worktreeStatus, hasOnlyDateUpdate, hasOnlyPermissionNotifications, hasOnlyEolChanges, hasOnlySimpleModifications, equalityResult);

      boolean hasPartiallyAddedFiles = false;
      List additionalEntries = Collections.emptyList();
      // Variants with this exact path are skipped; variants in another directory mark partially
      // added files. A removal paired with an addition in the same directory adds a MISSING record
      // using the merged object id and clears the flag, so with variants [moved elsewhere, renamed
      // here] the flag ends false, while the reverse order leaves it true.
      if (dirtyIndexEntriesWithMatchingPath != null) {
        additionalEntries = new ArrayList();
        for (final Object o : dirtyIndexEntriesWithMatchingPath) {
          IndexEntry variantEntry = (IndexEntry)o;
          final FileStatus variantStatus = StatusScanner.getModificationType(variantEntry);
          final FilePathSpec variantPath = variantEntry.getPath();
          if (gitPath.equals(variantPath)) {
            continue;
          }
          if (!gitPath.getParent().equals(variantPath.getParent())) {
            hasPartiallyAddedFiles = true;
            continue;
          }
          if (left == FileStatus.REMOVED && variantStatus == FileStatus.ADDED) {
            final ObjectKey variantOidB = objectIdOf(variantEntry);
            final ObjectKey variantOidA = ObjectKeyFactory.merge(oursIndexId, variantOidB);
            final FileMode2 variantMode = variantEntry.getFileMode() != null ? variantEntry.getFileMode() : variantEntry.getBaseMode();
            final StatusFlags statusFlags2 = new StatusFlags(FileStatus2.MISSING, false, false, false, false, equalityResult);
            final StatusEntry2 indexStatus2 = new StatusEntry2(Preconditions.checkNotNull(variantStatus), oursIndexId, variantOidA, variantMode, IndexSnapshot.getConflictInfo(variantEntry), variantEntry.isSubmodule(), variantEntry.isResolved(), variantEntry.getModifiedNanos(), variantEntry.getSize());
            hasPartiallyAddedFiles = false;
            additionalEntries.add(new StatusChange(variantPath, variantPath, false, false, indexStatus2, statusFlags2, lfsCheck, 0L, 0L));
          } else {
            hasPartiallyAddedFiles = true;
          }
        }
      }
      // Convert nanoseconds to milliseconds.
      final StatusChange statusEntry = new StatusChange(indexPath, gitPath, exists, hasPartiallyAddedFiles, indexStatus, statusFlags, lfsCheck, entryInfo.getSize(), entryInfo.getModifiedNanos() / 1000000L);
      // The main record is delivered before any variant records; times are converted from
      // nanoseconds, so 1500000000 becomes 1500 ms.
      recordListener.accept(statusEntry);
      for (final Object anEntryList : additionalEntries) {
        StatusChange entry = (StatusChange)anEntryList;
        recordListener.accept(entry);
      }
      return;
    }
    FileStatus2 worktreeStatus;
    // A path that is absent or an untracked directory: sparse-hidden skip-worktree entries are
    // dropped, then tracked, assume-valid, added, nested repository and plain missing cases apply
    // in that order.
    if (modeSkipWorkTree) {
      if (!isVisible(gitPath, sparseMatcher)) {
        return;
      }
      worktreeStatus = FileStatus2.SKIPPED;
    } else if (entryInfo.isTracked) {
      worktreeStatus = FileStatus2.INACCESSIBLE;
    } else if (assumeValid) {
      worktreeStatus = FileStatus2.ASSUMED_BUT_MODIFIED;
    } else if (left == FileStatus.ADDED) {
      worktreeStatus = FileStatus2.ADDED_MISSING;
    } else if (isDirty && isRepositoryRootAt(gitPath, workTreeSource, environment)) {
      worktreeStatus = FileStatus2.MODIFIED;
    } else {
      worktreeStatus = FileStatus2.MISSING;
    }
    EqualityResult equalityResult = null;
    // Conflicts where one side added or deleted get a fixed equality result: added by them or
    // deleted by us gives equalsOurs, the opposite pair gives equalsTheirs.
    if (left == FileStatus.CONFLICTED) {
      final ConflictKind conflictInfo = IndexSnapshot.getConflictInfo(resolvedIndexEntry);
      if (conflictInfo == ConflictKind.ADDED_BY_THEM || conflictInfo == ConflictKind.DELETED_BY_US) {
        equalityResult = EqualityResult.equalsOurs;
      } else if (conflictInfo == ConflictKind.ADDED_BY_US || conflictInfo == ConflictKind.DELETED_BY_THEM) {
        equalityResult = EqualityResult.equalsTheirs;
      }
    }
    final StatusFlags statusFlags = new StatusFlags(worktreeStatus, false, false, false, isDirty, equalityResult);
    final StatusChange statusEntry = new StatusChange(indexPath, gitPath, false, false, indexStatus, statusFlags, lfsCheck, 0L, 0L);
    recordListener.accept(statusEntry);
  }

  /**
   * The theirs id takes precedence over the ours id.
   */
  @Nullable
  private static ObjectKey objectIdOf(@NotNull IndexEntry entry) {
    return entry.getTheirsObjectId() != null ? entry.getTheirsObjectId() : entry.getIndexId();
  }

  /**
   * Null for a file that does not exist; otherwise an existing, index-less record marked ignored
   * or untracked, with an LFS check only when a validator is present.
   */
  @Nullable
  private static StatusChange buildUntrackedNotification(@NotNull FilePathSpec matchingPath, @NotNull BaseStatusEntry entryInfo, @NotNull GitIgnoreRules ignoreMatcher, @NotNull FilePathSpec path, boolean isDirty, @Nullable LfsPointerValidator pointerValidator, @NotNull GitAttributesFile attributesMatcher) throws IOException {
    if (!entryInfo.exists()) {
      return null;
    }

    final FileStatus2 worktreeStatus = statusForIgnored(matchingPath, ignoreMatcher);
    final LfsStatus pointerStatus = pointerValidator != null ? attributesMatcher.getAttributesFor(matchingPath) : null;
    final LfsCheck lfsCheck = pointerStatus != null ? new LfsCheck(pointerStatus, null) : LfsCheck.NONE;
    return new StatusChange(path, matchingPath, true, isDirty, null, new StatusFlags(worktreeStatus, false, false, false, false, null), lfsCheck, entryInfo.getSize(), entryInfo.getModifiedNanos() / 1000000L); // Convert nanoseconds to milliseconds.
  }

  @NotNull
  private static FileStatus2 statusForIgnored(@NotNull FilePathSpec path, @NotNull GitIgnoreRules ignoreMatcher) throws IOException {
    final FileStatus2 status;
    if (isIgnored(path, false, ignoreMatcher)) {
      status = FileStatus2.IGNORED;
    } else {
      status = FileStatus2.UNTRACKED;
    }
    return status;
  }

  /**
   * A candidate is a repository root only when .git exists, an admin directory is found, it is a
   * work tree root and the repository opens and passes the accessibility check; any failing step
   * returns false and the opened repository is closed.
   */
  private static boolean isRepositoryRoot(final Path candidateRoot, final ConfigScope2 environment) {
    if (!Files.exists(FilePathSpec.resolve(candidateRoot, Repository3.DOT_GIT))) {
      return false;
    }

    if (Repository3.findAdminDir(candidateRoot) == null) {
      return false;
    }

    if (!Repository3.isWorkTreeRoot(candidateRoot, environment)) {
      return false;
    }

    try (final Repository3 candidateRepo = Repository3.open2(candidateRoot, null, environment)) {
      candidateRepo.checkAccessible();
      return true;
    } catch (final RepoException e) {
      return false;
    }
  }

  @NotNull
  private static Path resolveWorkTreePath(@NotNull FilePathSpec path, WorkTreeSource ws) throws IOException {
    Path p;
    try {
      p = ws.resolve(path);
    } catch (final PathResolveException e) {
      throw new IOException(e);
    }
    return p;
  }

  /**
   * Uses info when tracing is enabled so messages appear without debug logging.
   */
  private static void traceLog(String text) {
    if (tracingEnabled) {
      log.info(text);
    } else {
      log.debug(text);
    }
  }

  /**
   * verbose selects trace level instead of debug; tracing overrides both.
   */
  private static boolean isLoggingEnabled(boolean verbose) {
    if (tracingEnabled) {
      return true;
    }
    return verbose ? log.isTraceEnabled() : log.isDebugEnabled();
  }

  /**
   * Matching is a case-insensitive suffix test so a short tail of a path is enough to select it.
   */
  private static void traceSubmodule(StatusNote status, WorkTreeSource ws) {
    if (tracePath != null) {
      if (Strings.toLowerCase(status.getPath().getPath()).endsWith(tracePath.toLowerCase()) || Strings.toLowerCase(status.getIndexPath().getPath()).endsWith(tracePath.toLowerCase())) {
        log.info("trace: " + status.toString() + " (" + ws.getRoot() + ")");
      }
    }
  }
}
