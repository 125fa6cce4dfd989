/*
 * Abstract base for a Git repository handle, plus static helpers that find, open and query
 * repositories without needing an instance. Subclasses supply the storage primitives (layout,
 * refs, reflogs, object loading, peeling, config). The concrete final methods here are built only
 * on top of those primitives. Opening and validity checks choose the built-in implementation or
 * the JGit one by the process-wide GitConfig2.useLegacyConfig flag. A static map shared by all
 * instances records where each repository was opened: the constructor and reopen add an entry, and
 * close or runInSnapshot remove it. configureGit sets JGit system properties and installs a
 * process-wide window cache configuration.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.PackFile;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.GitDateFormatter;
import org.eclipse.jgit.util.SystemReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements Closeable, so the static checks below open instances in try-with-resources and
 * release them as soon as the validity check is done.
 */
public abstract class Repository3 implements Closeable {
  /**
   * isWorkTreeRoot resolves this against a candidate directory to require a .git entry directly
   * inside it.
   */
  public static final FilePathSpec DOT_GIT = FilePathSpec.parse(".git");

  /**
   * Used only as the message of the leak-tracking exception recorded in the constructor and in
   * reopen.
   */
  @NotNull private final Path directory;
  /**
   * Returned by getFilterConfig, consulted by verifyObjects when objects are missing, and
   * rewrapped by runOperation.
   */
  @NotNull private final ReachabilityPolicy objectFilter;
  /**
   * Handed out by getOptions only after the open-task check has run.
   */
  @NotNull private final ConfigScope2 options;
  /**
   * When true, the constructor registers this instance in openRepositories so a leaked handle can
   * be reported with the stack of its opener.
   */
  private final boolean trackStacks;

  private static final Logger logger = LoggerFactory.getLogger("norterex.core.repository");

  // Maps each repository that is still open to an exception capturing where it was opened.
  private static final Map openRepositories;
  /**
   * runOperation reads this when the caller passes null for partiallyCloned.
   */
  private static final com.syntevo.q.core.prop.BooleanProperty defaultsProvider;

  public static final String ZERO_ID_NAME;

  /**
   * JGit's well-known empty-blob id, converted once into this code's key type.
   */
  public static final ObjectKey EMPTY_BLOB_ID;

  static {
    ZERO_ID_NAME = ObjectId.zeroId().name();
    defaultsProvider = new PartiallyClonedDefault();

    EMPTY_BLOB_ID = ObjectKeyFactory.of(Constants.EMPTY_BLOB_ID);

    // All reads and writes elsewhere synchronize on this map, except the removal in runInSnapshot.
    openRepositories = new LeakTrackingMap();

    // The logger field is declared above this static block, so static initialization in textual
    // order has already set it when this line runs.
    logger.info("Git implementation: " + (GitConfig2.useLegacyConfig ? "built-in" : "JGit"));
  }

  /**
   * Reads the configured stream threshold in megabytes and converts it to bytes for JGit; for
   * example, 50 becomes 50 * 1024 * 1024 = 52,428,800 bytes.
   */
  public static void configureGit() {
    final StreamFileThresholdSetting streamThreshold = new StreamFileThresholdSetting();
    final int streamThresholdMeg = streamThreshold.getValue();

    // These properties are set before ConfigScope2.initialize and before the cache configuration
    // is installed below, so both see them.
    System.setProperty(
      "jgit.windowCache.registerMBeanMonitoring",
      "false");

    System.setProperty("jgit.fs.disallowReadPipe", "true");

    ConfigScope2.initialize();

    final WindowCacheConfig windowCacheConfig = new WindowCacheConfig();
    windowCacheConfig.setExposeStatsViaJmx(false);
    windowCacheConfig.setStreamFileThreshold(
      streamThresholdMeg * 1024 * 1024);
    // Memory mapping of pack files is enabled only when both JGitRepository flags are true.
    windowCacheConfig.setPackedGitMMAP(JGitRepository.useMmapForPackFiles && JGitRepository.useMmap);

    // Only debug builds turn on JGit's open-pack debugging property.
    if (BuildInfo.isDebug()) {
      System.setProperty("jgit.debugOpenPacks", "true");
    }

    // install applies the settings to JGit's shared window cache for the whole process, so every
    // repository opened afterwards uses them.
    windowCacheConfig.install();
    CommitRange.initialize();
  }

  @NotNull
  public abstract RepositoryLocation getLayout();

  @NotNull
  public abstract NodeIterator getStorage();

  @NotNull
  public abstract TreeCursor getLog(boolean p0, ObjectKey... p1) throws RepoException;

  public abstract TreeWalkable openObject(@NotNull ObjectKey p0);

  @Nullable
  public abstract Object readContent(ObjectKey p0, @NotNull ContentOption p1, boolean p2) throws RepoException;

  public abstract boolean hasObject(@NotNull ObjectKey p0, @Nullable ObjectKind p1) throws LookupException;

  @NotNull
  public abstract ContentSource2 getCommitRecord(@NotNull ObjectKey p0) throws MissingObjectException2, IoFailureException, ConfigException3;

  @Nullable
  public abstract EntryRecord findTreeEntry(@NotNull FilePathSpec p0, boolean p1, @NotNull ObjectKey p2, boolean p3) throws MissingObjectException2, IoFailureException, ConfigException3;

  @NotNull
  public abstract CommitRange createSegment(int p0, int p1);

  @NotNull
  public abstract CommitSummary getObjectInfo(ObjectKey p0, boolean p1, boolean p2) throws ConfigException3;

  @NotNull
  public abstract CommitData loadObject(ObjectKey p0, CommitMessageParser p1) throws MissingObjectException2, IoFailureException, RefException, ConfigException3;

  @NotNull
  public abstract RefInfo2 getTree(@NotNull ObjectKey p0) throws MissingObjectException2, IoFailureException, RefException, ConfigException3;

  @NotNull
  public abstract ObjectKey peel(@NotNull ObjectKey p0) throws ConfigException3;

  public abstract void collectCommits(@NotNull String p0, @NotNull Set p1) throws LookupException;

  @NotNull
  public abstract Set getRefNames();

  @Nullable
  public abstract GitConfig getCachedValue() throws RepoException;

  @Nullable
  public abstract Integer getRepositoryVersion() throws LookupException;

  @NotNull
  public abstract ObjectKey hashObject(byte[] p0) throws RepoException;

  @NotNull
  public abstract ObjectKey writeTree(List p0) throws RepoException;

  @NotNull
  public abstract ObjectKey createCommit(@NotNull ObjectKey p0, @NotNull List p1, @Nullable CommitMeta p2, @Nullable CommitMeta p3, @NotNull String p4) throws RepoException;

  @NotNull
  public abstract List getRefs() throws LookupException;

  @NotNull
  public abstract Pair getIndex(boolean p0) throws LookupException;

  @Nullable
  public abstract RefInfo getRef(@NotNull String p0);

  @NotNull
  public abstract List getRefLog(String p0, boolean p1);

  @NotNull
  public abstract GitConfig2 getConfig2();

  @Nullable
  public abstract RepoState getWorkingState();

  @NotNull
  public abstract List listWorktrees(boolean p0) throws LookupException;

  @Nullable
  public abstract Path getGitPath(@NotNull String p0);

  @NotNull
  public abstract DefaultSettings getRepoStatus();

  public abstract void compact() throws LookupException;

  protected abstract void closeResources();

  protected abstract void doInit();

  protected abstract boolean isValid();

  @NotNull
  protected abstract Repository3 getSnapshot();

  @NotNull
  protected abstract ThreadGuard getOpenTask();

  /**
   * Returns true only when the detected layout opens and reports itself valid; any RepoException
   * from detection yields false and is logged only at debug level.
   */
  public static boolean isRepository(
    @NotNull final Path directory,
    @NotNull final ConfigScope2 options)
  {
    try {
      final RepositoryLocation layout = RepositoryLocation.detect(directory, options, true);
      return isValidRepository(layout.getWorkTreeDir(), layout.getGitDir(), options);

    } catch (final RepoException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug(ex.getMessage(), ex);
      }

      return false;
    }
  }

  /**
   * Returns the work tree when the layout has one, and otherwise the layout path itself; returns
   * null if the detected layout does not open as a valid repository.
   */
  @Nullable
  public static Path findGitDir(
    final Path directory,
    final ConfigScope2 options)
    throws RepoException
  {
    final RepositoryLocation layout = RepositoryLocation.detect(directory, options, true);

    final Path workTreeDir = layout.getWorkTreeDir();
    if (!isValidRepository(workTreeDir, layout.getGitDir(), options)) {
      return null;
    }

    return workTreeDir == null ? layout.getPath() : workTreeDir;
  }

  /**
   * Same detection as requireAdminDir, but a RepoException is logged at debug level and turned
   * into null.
   */
  @Nullable
  public static Path findAdminDir(final Path directory) {
    try {
      return requireAdminDir(directory);
    }
    catch (final RepoException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("No admin directory at " + directory + ": " + ex.getMessage(), ex);
      }
    }

    return null;
  }

  @NotNull
  public static Path requireAdminDir(final Path directory) throws RepoException {
    return RepositoryLocation.detect(directory, ConfigScope2.DEFAULT, true).getGitDir();
  }

  /**
   * Checks only the git directory through isValidGitDir, so no work tree is required; detection
   * failure gives false without logging.
   */
  public static boolean isAdminDirectory(@NotNull final Path directory) {
    try {
      final ConfigScope2 options = ConfigScope2.DEFAULT;
      final Path adminDirectory = requireAdminDir(directory);
      return isValidGitDir(adminDirectory, options);
    }
    catch (final RepoException ex) {
      return false;
    }
  }

  /**
   * Walks up from the given directory one parent per recursive call until isRepository succeeds;
   * for /a/b/c with a repository at /a it tests /a/b/c, then /a/b, then returns /a, and returns
   * null once getParent yields null.
   */
  @Nullable
  public static Path findWorkingTree(
    @NotNull final Path directory,
    @NotNull final ConfigScope2 options)
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Trying to find working tree at " + directory);
    }

    final Path directoryAbs = directory.normalize();

    if (isRepository(directoryAbs, options)) {
      return directoryAbs;
    }
    final Path parent = directoryAbs.getParent();
    return parent != null ? findWorkingTree(parent, options) : null;
  }

  /**
   * Returns null when the nearest matching ancestor has no .git entry of its own; the search does
   * not continue past that ancestor.
   */
  @Nullable
  public static Path findRepositoryRoot(
    @NotNull final Path directory,
    @NotNull final ConfigScope2 options)
  {
    final Path workingTree = findWorkingTree(directory, options);
    return workingTree != null && isWorkTreeRoot(workingTree, options) ? workingTree : null;
  }

  public static boolean isWorkTreeRoot(
    final Path workingTree,
    final ConfigScope2 options)
  {
    return isRepository(workingTree, options) && Files.exists(workingTree.resolve(DOT_GIT.getPath()));
  }

  /**
   * A null id passes through as null; when peeling fails the input id is returned unchanged.
   */
  @Nullable
  public static ObjectKey peelObjectId(
    @Nullable final ObjectKey objectId,
    @NotNull final Repository3 repository)
  {
    if (objectId == null) {
      return null;
    }

    return repository.peelOrSelf(objectId);
  }

  /**
   * Builds a reference from the key that the shared registry assigns to this repository's layout,
   * together with attributes taken from the instance.
   */
  public static RepositoryReference createReference(final Repository3 repository) {
    final RepositoryKey key = RepositoryKeyRegistry.getInstance().getKey(repository.getLayout());
    return new RepositoryReference(key, RepositoryAttributes.of(repository));
  }

  /**
   * Reads from the commit's root tree and returns null when the path is absent or names a
   * directory.
   */
  @Nullable
  public static Object readFile(
    @NotNull final FilePathSpec path,
    @NotNull final CommitData commit,
    @NotNull final Repository3 repository,
    @NotNull final ContentOption consumer)
    throws RepoException
  {
    return readFileInTree(path, commit.getTreeId(), repository, consumer, false);
  }

  @Nullable
  public static Object readFile(
    @NotNull final FilePathSpec path,
    @NotNull final ObjectKey rootTreeId,
    @NotNull final Repository3 repository,
    @NotNull final ContentOption consumer)
    throws RepoException
  {
    return readFileInTree(path, rootTreeId, repository, consumer, false);
  }

  /**
   * Same lookup as readFile, but an absent path or a directory entry throws RepoException, and the
   * content read is also marked as required.
   */
  @Nullable
  public static Object requireFile(
    @NotNull final FilePathSpec path,
    @NotNull final ObjectKey rootTreeId,
    @NotNull final Repository3 repository,
    @NotNull final ContentOption consumer)
    throws RepoException
  {
    return readFileInTree(path, rootTreeId, repository, consumer, true);
  }

  /**
   * Returns a pair of (object id, file mode) for the entry at path; returns null both when there
   * is no entry and when the entry carries no hash.
   */
  @Nullable
  public static Pair lookupFileEntry(
    @NotNull final FilePathSpec path,
    @NotNull final ObjectKey canonicalId,
    @NotNull final Repository3 repository)
    throws MissingObjectException2, IoFailureException, ConfigException3
  {
    final EntryRecord entry = repository.findTreeEntry(path, false, canonicalId, false);
    if (entry == null) {
      return null;
    }

    final ObjectKey value = entry.getHash();
    if (value == null) {
      return null;
    }

    return new Pair(
      value,
      entry.getMode());
  }

  /**
   * Streams the blob through RawText's binary heuristic; the consumer's Boolean result comes back
   * as Object and is cast here.
   */
  public static boolean isBinaryBlob(
    @NotNull final ObjectKey id,
    @NotNull final Repository3 repository)
    throws RepoException
  {
    return (Boolean)requireObjectContent(repository, id,
      stream -> isBinaryStream(stream));
  }

  @Nullable
  public static Object readObjectContent(
    final Repository3 repository,
    final ObjectKey id,
    @NotNull final ContentOption consumer)
    throws RepoException
  {
    return repository.readContent(id, consumer, true);
  }

  /**
   * Preconditions.checkNotNull fails when readContent returns null, so callers get either a value
   * or an exception.
   */
  @NotNull
  public static Object requireObjectContent(
    final Repository3 repository,
    final ObjectKey id,
    @NotNull final ContentOption consumer)
    throws RepoException
  {
    final Object value
      = Preconditions.checkNotNull(
        readObjectContent(repository, id, consumer));

    return value;
  }

  /**
   * Adds the new id and then the old id of each reflog entry, keeping duplicates; entries (A to B)
   * and (B to C) give [B, A, C, B].
   */
  public static List collectObjectIds(@NotNull final Ref2 ref, @NotNull final Repository3 repository) {
    final List objectIds = new ArrayList();
    final List<IdChange> changes = repository.getRefLog(ref.getFullName(), false);
    for (final IdChange change : changes) {
      final ObjectKey newId = change.getNewId();
      final ObjectKey oldId = change.getOldId();
      if (newId != null) {
        objectIds.add(newId);
      }
      if (oldId != null) {
        objectIds.add(oldId);
      }
    }

    return objectIds;
  }

  /**
   * Gathers the new ids from the reflogs of every ref that is neither excluded by Ref2 nor
   * refs/stash, then removes ids that are parents of other collected commits.
   */
  public static Set collectReachableObjects(
    final Repository3 repository)
    throws RepoException
  {
    final Set<ObjectKey> objectIds
      = new HashSet<>();

    try {
      final Set<String> refNames
        = ((List<RefInfo>)repository.getRefs()).stream().map(ref -> ref.getName()).collect(Collectors.toSet());

      for (final String refName : refNames) {
        if (Ref2.isExcluded(Ref2.of(refName))) {
          continue;
        }

        if (refName.equals("refs/stash")) {
          continue;
        }

        final List<IdChange> changes = repository.getRefLog(refName, false);
        for (final IdChange change : changes) {
          final ObjectKey id = change.getNewId();
          if (id == null) {
            continue;
          }

          objectIds.add(id);
        }
      }
    }
    catch (final JGitIllegalArgumentException ex) {
      // A JGitIllegalArgumentException raised while reading refs or reflogs is rethrown as the
      // checked RepoException.
      throw new RepoException(ex);
    }

    // Drop every id that is a parent of another collected commit.
    final HashSet<ObjectKey> semiReachable = new HashSet<>(objectIds);
    // Iterating over the copy lets objectIds shrink during the loop; with ids A and B where A is
    // B's parent, only B remains, and grandparents are not removed.
    for (final ObjectKey id : semiReachable) {
      try {
        final CommitData commit = repository.getObject(id);
        commit.getParents().forEach(unreachable -> objectIds.remove(unreachable));
      }
      catch (final RepoException ex) {
        // Ignore.
      }
    }

    return objectIds;
  }

  /**
   * True when the id appears as either the old or the new side of any reflog entry of the
   * reference.
   */
  public static boolean refContains(
    @NotNull final Ref2 reference,
    @NotNull final ObjectKey id,
    @NotNull final Repository3 repository)
  {
    final List<IdChange> changes = repository.getRefLog(reference.getFullName(), true);
    return changes
      .stream()
      .anyMatch(change -> id.equals(change.getOldId()) || id.equals(change.getNewId()));
  }

  @NotNull
  public static GitConfig2 loadConfig(
    final ConfigScope2 options)
    throws ConfigException, ConfigException2
  {
    final GitConfig2 value = GitConfig2.openDefault(options);

    return value;
  }

  @NotNull
  public static GitConfig2 loadConfigNoFail(final ConfigScope2 options) {
    final GitConfig2 value = GitConfig2.openSystem(options);

    return value;
  }

  /**
   * Falls back to the default configuration when no working tree is found at or above path;
   * otherwise opens the repository config from that tree's git directory.
   */
  @NotNull
  public static Config2 openConfigFor(
    @NotNull final Path path,
    @NotNull final ConfigScope2 options)
    throws ConfigException, RepoException
  {
    final Path workTree = findWorkingTree(path, options);
    final Path adminDir = workTree != null ? requireAdminDir(workTree) : null;

    if (workTree == null) {
      return loadConfig(options);
    }

    return GitConfig2.openRepo(adminDir, options);
  }

  @NotNull
  public static GitConfig2 loadConfigFromPath(
    @NotNull final Path directory,
    @NotNull final ConfigScope2 options)
  {
    final GitConfig2 value = GitConfig2.open(directory, options);

    return value;
  }

  /**
   * Opens a separate JGit repository for the layout; the returned reader wraps it, and its close
   * releases the reader and then the repository, so callers must close the reader.
   */
  @NotNull
  public static org.eclipse.jgit.lib.ObjectReader getObjectReader(@NotNull final Repository3 repository) throws RepoException {
    try {
      final org.eclipse.jgit.lib.Repository git = RepoSnapshot.openJGit(repository.getLayout());
      final org.eclipse.jgit.lib.ObjectReader reader = git.newObjectReader();
      return new org.eclipse.jgit.lib.ObjectReader.Filter() {
        @Override
        protected org.eclipse.jgit.lib.ObjectReader delegate() {
          return reader;
        }

        @Override
        public void close() {
          reader.close();
          git.close();
        }
      };
    }
    catch (java.io.IOException e) {
      throw new RepoException(e);
    }
  }

  /**
   * Opens with the default reachability policy.
   */
  public static Repository3 open2(
    @Nullable final Path adminPath,
    @Nullable final Path workTreePath,
    @NotNull final ConfigScope2 options)
    throws RepoException
  {
    return openWithFilter(adminPath, workTreePath, options, ReachabilityPolicy.DEFAULT);
  }

  /**
   * Passes the directory as the admin path with no work tree.
   */
  public static Repository3 openDirectory(
    @NotNull final Path directory,
    @NotNull final ConfigScope2 options)
    throws RepoException
  {
    return openWithFilter(directory, null, options, ReachabilityPolicy.DEFAULT);
  }

  /**
   * The process-wide useLegacyConfig flag picks the built-in implementation or JGit; both receive
   * the same arguments.
   */
  public static Repository3 openWithFilter(
    @Nullable final Path adminPath,
    @Nullable final Path workTreePath,
    @NotNull final ConfigScope2 options,
    @NotNull final ReachabilityPolicy objectFilter)
    throws RepoException
  {
    return GitConfig2.useLegacyConfig
      ? FileRepository2.openWithFilter(adminPath, workTreePath, options, objectFilter)
      : JGitRepository.open3(adminPath, workTreePath, options, objectFilter);
  }

  /**
   * Always builds a JGit FileRepository, whatever the legacy flag says.
   */
  @NotNull
  public static FileRepository openFileRepository(
    @Nullable final Path adminPath,
    @Nullable final Path workTreePath,
    @NotNull final ConfigScope2 options)
  {
    final FileRepository value = JGitRepository.buildRepository(adminPath, workTreePath, options);

    return value;
  }

  /**
   * The three binary checks below all delegate to JGit's RawText heuristic, over a whole array, an
   * array prefix of the given length, or a stream.
   */
  public static boolean isBinaryData(final byte[] data) {
    return RawText.isBinary(data);
  }

  public static boolean isBinaryPrefix(final byte[] data, final int length) {
    return RawText.isBinary(data, length);
  }

  /**
   * SneakyThrows lets the wrapping RepoException propagate even though the signature declares no
   * checked exception.
   */
  @SneakyThrows
  public static boolean isBinaryStream(final InputStream stream) {
    try {
      return RawText.isBinary(stream);
    } catch (final java.io.IOException | JGitIllegalArgumentException ex) {
      throw new RepoException(ex);
    }
  }

  public static boolean isBinaryFile(final Path path)
    throws RepoException
  {
    // try-with-resources closes the file stream on both the normal and the failing path.
    try (final InputStream stream = Files.newInputStream(path)) {
      return isBinaryStream(stream);
    }
    catch (final java.io.IOException | JGitIllegalArgumentException ex) {
      throw new RepoException(ex);
    }
  }

  /**
   * Prints the stack trace recorded when each still open repository was opened.
   */
  public static void printLeakedStacks() {
    // Synchronized like the other map accesses; each stored exception was created when its
    // repository was registered, so its trace shows who opened it.
    synchronized (openRepositories) {
      for (final Object fileRepository : openRepositories.keySet()) {
        final Exception exception = (Exception)openRepositories.get(fileRepository);
        exception.printStackTrace();
      }
    }
  }

  /**
   * Dumps the pack files JGit currently has open.
   */
  public static void dumpOpenPacks() {
    logger.info("Open pack files: " + org.eclipse.jgit.storage.file.WindowCacheStats.getStats().getOpenByteCountPerRepository());
  }

  /**
   * Formats the identity's timestamp in JGit's RAW date format; a missing name or email throws
   * RepoException, which SneakyThrows lets through undeclared.
   */
  @SneakyThrows
  public static String formatAuthorDate(final CommitMeta meta) {
    if (meta.getName() != null && meta.getEmail() != null) {
      GitDateFormatter formatter = new GitDateFormatter(GitDateFormatter.Format.RAW);
      return formatter.formatDate(meta.getIdent());
    } else {
      throw new RepoException("Can't write authorship with missing name or email.");
    }
  }

  /**
   * collectCommits may yield several candidates; zero matches and ambiguous matches both throw,
   * and only exactly one id is returned.
   */
  @NotNull
  public static ObjectKey resolveCommitName(
    @NotNull final String commitName,
    @NotNull final Repository3 repository)
    throws RepoException
  {
    final Set<ObjectKey> ids
      = new HashSet<>();
    repository.collectCommits(commitName, ids);

    if (ids.size() != 1) {
      throw new RepoException("Could not find commit for " + commitName);
    }

    return ids.iterator().next();
  }

  /**
   * Dispatches on the same legacy flag as openWithFilter, so validity is judged by the
   * implementation that would open the repository.
   */
  public static boolean isValidGitDir(
    @NotNull final Path adminPath,
    @NotNull final ConfigScope2 options)
  {
    return GitConfig2.useLegacyConfig
      ? FileRepository2.isRepository2(adminPath, options)
      : JGitRepository.isBareRepository(adminPath, options);
  }

  /**
   * Opens, asks isValid, and closes through try-with-resources; a RepoException while opening
   * gives false with a debug log.
   */
  public static boolean isValidRepository(
    @Nullable final Path adminPath,
    @Nullable final Path workTreePath,
    @NotNull final ConfigScope2 options)
  {
    try (final Repository3 repository = open2(adminPath, workTreePath, options)) {
      return repository.isValid();
    }
    catch (final RepoException ex) {
      logger.debug(ex.getMessage(), ex);
      return false;
    }
  }

  /**
   * Same check as isValidRepository, but it reports both open failures and invalid repositories as
   * RepoException instead of returning false.
   */
  public static void checkRepository(
    @Nullable final Path adminDir,
    @Nullable final Path workTreeDir,
    @NotNull final ConfigScope2 options)
    throws RepoException
  {
    try (final Repository3 repository = open2(adminDir, workTreeDir, options)) {
      if (!repository.isValid()) {
        throw new RepoException(".git-admin does not look valid");
      }
    }
  }

  /**
   * JGit's SystemReader.checkPath throws CorruptObjectException for a path it rejects; that is
   * logged as a warning and reported as false.
   */
  public static boolean isPathAllowed(final FilePathSpec path) {
    try {
      SystemReader.getInstance().checkPath(path.getPath());
      return true;
    } catch (final CorruptObjectException ex) {
      logger.warn(ex.getMessage());
      return false;
    }
  }

  public static MessageDigest newDigest() {
    return Constants.newMessageDigest();
  }

  /**
   * Returns JGit's encoded type name for blobs, as used in the header that git hashes before the
   * content.
   */
  public static byte[] getBlobTypeBytes() {
    return Constants.encodedTypeString(Constants.OBJ_BLOB);
  }

  /**
   * sizeHint only sizes the initial buffer; the whole stream is read either way, and IO errors
   * propagate undeclared through SneakyThrows.
   */
  @SneakyThrows
  public static ByteBuffer readStream(
    final InputStream input,
    final int sizeHint)
  {
    return org.eclipse.jgit.util.IO.readWholeStream(input, sizeHint);
  }

  /**
   * Returns null unless both user.name and user.email are present in the repository's effective
   * config.
   */
  @Nullable
  public static CommitMeta readIdentity(final Repository3 repo) {
    final GitConfig2 config = repo.getConfig2();
    final String authorName = config.getString("user", null, "name");
    if (authorName == null) {
      return null;
    }

    final String authorEmail = config.getString("user", null, "email");
    if (authorEmail == null) {
      return null;
    }

    var author = new PersonIdent(authorName, authorEmail);
    return CommitMeta.fromPersonIdent(author);
  }

  /**
   * Uses the legacy lookup when the legacy flag is set, and otherwise resolves JGit's common
   * directory for the working directory.
   */
  @NotNull
  public static Path getGitDir(
    @NotNull final Path workingDir,
    @NotNull final ConfigScope2 options)
  {
    if (GitConfig2.useLegacyConfig) {
      final Path value = FileRepository2.findGitDir2(workingDir, options);

      return value;
    }

    return JGitRepository.resolveCommonDir(workingDir, options);
  }

  /**
   * Rewraps the repository with a new reachability policy according to its concrete class; any
   * other subclass makes this method throw.
   */
  @NotNull
  public static Repository3 withFilter(
    @NotNull final Repository3 repository,
    @NotNull final ReachabilityPolicy objectFilter)
  {
    if (repository instanceof FileRepository2) {
      final FileRepository2 result
        = FileRepository2.withConfig((FileRepository2)repository, objectFilter);

      return result;
    }

    if (repository instanceof JGitRepository) {
      final Repository3 result
        = JGitRepository.withCache((JGitRepository)repository, objectFilter);

      return result;
    }

    throw new IllegalTimestampException();
  }

  /**
   * When partiallyCloned is null, the default comes from defaultsProvider.
   */
  static public Object runOperation(
    @NotNull final Repository3 rawRepository,
    @NotNull final String debugId,
    @Nullable final Boolean partiallyCloned,
    @NotNull final RepositoryAction action)
    throws RepoException
  {
    Boolean realPartiallyCloned = partiallyCloned;
    if (realPartiallyCloned == null) {
      realPartiallyCloned = defaultsProvider.getValue();
    }

    var repository = rawRepository;

    // For repositories not treated as partial clones, the action runs against a copy whose policy
    // wraps the current one.
    if (!realPartiallyCloned) {
      repository = Repository3.withFilter(repository, ReachabilityPolicy.wrap(repository.objectFilter));
    }

    try {
      return action.run(repository);
    }
    catch (final RepoException ex) {
      // Only exceptions whose root cause is JGit's MissingObjectException are replaced by the
      // explanatory message; any other RepoException is rethrown unchanged.
      if (isMissingObject(ex)) {
        throw new RepoException(
          "Missing 'tree' objects",
          "For partial clones, " + debugId + " currently requires all " +
            "tree-objects to be present.\n\n" +
            "If this is no partial clone, this indicates a repository corruption. You " +
            "should try to reclone the repository.");
      }

      throw ex;
    }
  }

  protected Repository3(
    @NotNull final Path directory,
    @NotNull final ReachabilityPolicy objectFilter,
    @NotNull final ConfigScope2 options,
    final boolean trackStacks)
  {
    this.directory = directory;
    this.objectFilter = objectFilter;
    this.options = options;
    this.trackStacks = trackStacks;

    // The exception is created here only to capture the constructing caller's stack, with the
    // directory as its message.
    if (trackStacks) {
      synchronized (openRepositories) {
        openRepositories.put(this, new Exception(directory.toString()));
      }
    }
  }

  @Override
  public final void close() {
    Preconditions.checkState(trackStacks);

    // Subclass resources are released first, and the leak-tracking entry is removed afterwards.
    closeResources();

    synchronized (openRepositories) {
      openRepositories.remove(this);
    }
  }

  @NotNull
  public final Path getAdminPath() {
    final Path value = getLayout().getGitDir();

    return value;
  }

  @NotNull
  public final Path getCommonDir() {
    final Path value = getLayout().getCommonGitDir();

    return value;
  }

  @Nullable
  public final Path getWorkTreeDir() {
    return getLayout().getWorkTreeDir();
  }

  /**
   * Runs the subclass's open-task check on every call before returning the options.
   */
  public final ConfigScope2 getOptions() {
    getOpenTask().run();
    return options;
  }

  @NotNull
  public final ReachabilityPolicy getFilterConfig() {
    return objectFilter;
  }

  /**
   * Prefers the work tree and falls back to the git directory for repositories without one.
   */
  public final Path getDirectory() {
    final Path workTree = getWorkTreeDir();
    return workTree != null ? workTree : getAdminPath();
  }

  /**
   * requireObjectInfo propagates ConfigException3, while findObjectInfo below turns the same
   * exception into null; both pass the same flags (false, true).
   */
  public final CommitSummary requireObjectInfo(
    final ObjectKey objectId)
    throws ConfigException3
  {
    return getObjectInfo(objectId, false, true);
  }

  @Nullable
  public final CommitSummary findObjectInfo(final ObjectKey objectId) {
    try {
      return getObjectInfo(objectId, false, true);
    }
    catch (final ConfigException3 ex) {
      return null;
    }
  }

  /**
   * Only ConfigException3 becomes null here; missing-object, IO and ref failures still propagate.
   */
  @Nullable
  public final CommitData findObject(
    final ObjectKey objectId,
    final CommitMessageParser messageParser)
    throws MissingObjectException2, IoFailureException, RefException
  {
    try {
      return loadObject(objectId, messageParser);
    }
    catch (final ConfigException3 ex) {
      return null;
    }
  }

  /**
   * Loads the object with the default message parser.
   */
  @NotNull
  public final CommitData getObject(
    @NotNull final ObjectKey objectId)
    throws MissingObjectException2, IoFailureException, RefException,
    ConfigException3
  {
    final CommitData value
      = loadObject(objectId, CommitMessageParser.DEFAULT);

    return value;
  }

  /**
   * Any ConfigException3 during lookup counts as absent.
   */
  public final boolean containsObject(@NotNull final ObjectKey id) {
    return findObjectInfo(id) != null;
  }

  /**
   * Used wherever a ref may point at an annotated tag; when peeling fails the caller still gets
   * the original id.
   */
  @NotNull
  public final ObjectKey peelOrSelf(@NotNull final ObjectKey objectId) {
    final ObjectKey value;
    try {
      value = peel(objectId);
    } catch (final ConfigException3 ex) {
      return objectId;
    }

    return value;
  }

  public final boolean hasRefs() throws LookupException {
    return !getRefs().isEmpty();
  }

  /**
   * True when any ref under refs/remotes/ peels to the given commit; refs without an object id are
   * skipped.
   */
  public final boolean getRemoteRef(@NotNull final ObjectKey commitId) throws LookupException {
    for (final RefInfo ref : (List<RefInfo>)getRefs()) {
      if (ref.getName().startsWith("refs/remotes/") && ref.getObjectId() != null && commitId.equals(peelOrSelf(ref.getObjectId()))) {
        return true;
      }
    }

    return false;
  }

  /**
   * getHead peels through resolveToCommit, while getHeadCommit below returns HEAD's stored id
   * without peeling.
   */
  @Nullable
  public final ObjectKey getHead() {
    return resolveToCommit(Ref2.HEAD);
  }

  @Nullable
  public final ObjectKey getHeadCommit() {
    final RefInfo head = getRef("HEAD");

    return head != null ? head.getObjectId() : null;
  }

  @NotNull
  public final ObjectKey requireHead()
    throws RepoException
  {
    final ObjectKey value = getHead();
    if (value == null) {
      throw new RepoException("Could not resolve HEAD.");
    }

    return value;
  }

  /**
   * A DirectRevision already carries its id; any other RefEntry2 is cast to Ref2, so a different
   * implementation raises ClassCastException.
   */
  @Nullable
  public final ObjectKey resolveToCommit(@NotNull final RefEntry2 ref) {
    if (ref instanceof DirectRevision) {
      return ((DirectRevision)ref).getKey();
    }

    return resolveRefTarget(((Ref2)ref).getFullName());
  }

  @NotNull
  public final ObjectKey requireCommit(@NotNull final RefEntry2 ref) throws RepoException {
    final ObjectKey commitId = resolveToCommit(ref);
    if (commitId == null) {
      throw new RepoException("Could not resolve commit '" + ref.getDisplayName() + "'.");
    }

    return commitId;
  }

  /**
   * INDEX has no tree id and gives null; an explicit commit id wins over a commit ref, and a ref
   * with neither throws.
   */
  @Nullable
  public final ObjectKey resolveTreeRef(
    @NotNull final TreeRef treeRef)
    throws RepoException
  {
    if (treeRef == TreeRef.INDEX) {
      return null;
    }

    if (treeRef.getCommitId() != null) {
      return getObject(treeRef.getCommitId()).getTreeId();
    }

    if (treeRef.getCommitRef() != null) {
      return getObject(requireCommit(treeRef.getCommitRef())).getTreeId();
    }

    throw new RepoException("Unknown tree ref " + treeRef);
  }

  /**
   * Fails through Preconditions for repositories without a work tree.
   */
  @NotNull
  public final Path requireWorkTreeDir() {
    final Path value = Preconditions.checkNotNull(getWorkTreeDir());

    return value;
  }

  @NotNull
  public final Path getIndexFile() {
    final Path value = getAdminPath().resolve("index");

    return value;
  }

  public final void checkAccessible() throws RepoException {
    if (!isValid()) {
      throw new RepoException("Repository at '" + getDirectory() + "' can't be accessed.");
    }
  }

  public final boolean isBare2() {
    return getWorkTreeDir() == null;
  }

  /**
   * True when any remote section sets promisor to true or has a partialclonefilter value;
   * repositories without remotes give false.
   */
  public final boolean hasPartialClone()
    throws ConfigException2
  {
    final GitConfig2 config = getConfig2();

    final var remoteRefs = config.getSubsections("remote");
    for (final String remoteName : Lists.toList(remoteRefs)) {
      if (config.getBoolean("remote", remoteName, "promisor", false) ||
        config.getString("remote", remoteName, "partialclonefilter") != null)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks in three stages: a quick test that every object is present, then the policy's own
   * check, then a per-object lookup in sorted order.
   */
  public final void verifyObjects(
    @NotNull final Set<ObjectKey> objectIds)
    throws RepoException
  {
    if (ReachabilityPolicy.allPresent(objectIds, this)) {
      return;
    }

    if (objectFilter.check(objectIds, this)) {
      return;
    }

    // Sorting makes the reported id deterministic: the first missing id in ObjectKeyComparator
    // order is the one named in the exception.
    final List<ObjectKey> checkBlobs = Lists.sorted(objectIds, ObjectKeyComparator.INSTANCE);
    for (final ObjectKey objectId : checkBlobs) {
      if (!hasObject(objectId, null)) {
        throw new RepoException(
          "Missing blob " + objectId,
          hasPartialClone() ? "Not all objects (blobs) could be fetched from the server." : null);
      }
    }

    // Reached only when the first two checks failed but every object was found individually
    // afterwards.
    logger.warn("Some objects were temporarily not present, but now they are.");
  }

  public final Object runInSnapshot(@NotNull final RepositoryAction action)
    throws RepoException
  {
    // The action runs against the snapshot, and its leak-tracking entry is removed after the
    // action, whether it returns or throws.
    final Repository3 snapshot = getSnapshot();
    try {
      return action.run(snapshot);
    } finally {
      openRepositories.remove(snapshot);
    }
  }

  public final CommitMeta createIdentity() {
    final GitConfig2 config = getConfig2();
    Date time = new Date();
    // getOffset returns milliseconds, which are converted to minutes; at UTC+2 it gives 7,200,000
    // / 1000 / 60 = 120.
    int timeZond = TimeZone.getDefault().getOffset(time.getTime()) / 1000 / 60;

    // The name and email come straight from config and may be null; unlike readIdentity, nothing
    // is checked here.
    return new CommitMeta(
      config.getString("user", null, "name"),
      config.getString("user", null, "email"),
      time,
      timeZond);
  }

  public final void reopen() {
    // Reinitializes the subclass first, then registers the instance for leak tracking again,
    // without checking trackStacks.
    doInit();

    synchronized (openRepositories) {
      openRepositories.put(this, new Exception(directory.toString()));
    }
  }

  @Nullable
  private ObjectKey resolveRefTarget(@NotNull final String refName) {
    // Unknown refs give null; known ones are peeled, falling back to their stored id.
    final RefInfo ref = getRef(refName);
    if (ref == null) {
      return null;
    }

    return peelOrSelf(ref.getObjectId());
  }

  @Nullable
  private static Object readFileInTree(
    @NotNull final FilePathSpec path,
    @NotNull final ObjectKey rootTreeId,
    @NotNull final Repository3 repository,
    @NotNull final ContentOption consumer,
    final boolean required)
    throws RepoException
  {
    // The required flag decides whether each failure case below throws or returns null.
    final Pair result
      = lookupFileEntry(path, rootTreeId, repository);

    if (result == null) {
      if (required) {
        throw new RepoException("File '" + path + "' not found in commit tree " + rootTreeId);
      }
      else {
        return null;
      }
    }

    final ObjectKey id = (ObjectKey)result.first;
    final FileMode2 mode = (FileMode2)result.second;
    // A gitlink entry names a submodule commit, so the consumer receives that id's name as UTF-8
    // bytes instead of reading an object from this repository.
    if (mode == FileMode2.GITLINK) {
      try {
        return consumer.consume(new ByteArrayInputStream(
          id.getName().getBytes(StandardCharsets.UTF_8)));
      } catch (final JGitIllegalArgumentException ex) {
        throw new RepoException(ex);
      }
    } else if (mode == FileMode2.TREE) {
      // path is a directory
      if (required) {
        throw new RepoException("File '" + path + "' not found in commit tree " + rootTreeId);
      }

      return null;
    }

    // Ordinary blob entries are read through the subclass, with the same required flag passed on.
    return repository.readContent(id, consumer, required);
  }

  /**
   * Unwraps nested causes, so a missing object buried under several wrapping exceptions is still
   * recognized.
   */
  private static boolean isMissingObject(final RepoException ex) {
    return ExceptionUtil.getRootCause(ex) instanceof MissingObjectException;
  }
}
