/*
 * Opens a repository from a located directory layout and answers object, ref, config and
 * working-state queries through a set of stores that initStores builds together: a pack-backed
 * ObjectStore, a FetchingObjectSource that wraps it with the reachability policy, a RefDirectory,
 * a GitConfigFile, and a maintenance helper that the ObjectParser also uses. Most entry points
 * call threadGuard.run() before they touch any store. Writes (hashObject, writeTree, createCommit)
 * insert into the pack store and then call reopen(). withConfig and getSnapshot make copies that
 * share the original stores and thread guard. closeResources releases the stores, and doInit
 * releases them and then rebuilds the layout and stores from scratch.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FileRepository2 extends Repository3 {

  /**
   * Used only for debug output in getRefLog and readSequencerOperation.
   */
  private static final Logger log = LoggerFactory.getLogger("norterex.core.repository");

  @NotNull
  private final ReachabilityPolicy policy;
  @NotNull
  private final ThreadGuard threadGuard;
  @NotNull
  private final ConfigScope2 settings;
  /**
   * Passed to the superclass and carried into getSnapshot copies; openWithFilter sets it to true
   * and withConfig copies always get false.
   */
  private final boolean trusted;

  @NotNull
  private RepositoryLocation layout;
  /**
   * Read paths use this fetching source; it is null between releaseStores and the next initStores,
   * which releaseStores uses as its marker for the released state.
   */
  @NotNull
  FetchingObjectSource objectStore;
  /**
   * Underlying object store that every write inserts into; getObjectInfo also reads it directly
   * when follow is false.
   */
  @NotNull
  private ObjectStore packStore;
  @NotNull
  private RefDirectory refStore;
  @NotNull
  private ObjectParser treeReader;
  @NotNull
  private GitConfigFile attributes;
  /**
   * Built in initStores from the layout, config, pack store and ref store, and run by compact().
   */
  @NotNull
  private RepositoryMaintenance repoState;

  /**
   * With dir given, the layout is found by RepositoryLocation.locate starting from it; otherwise
   * p2 is taken as the git dir through create. The thread guard is bound to the calling thread,
   * and initStores must run before any query; its format check can reject the repository.
   */
  public static FileRepository2 openWithFilter(@Nullable Path dir, @Nullable Path p2, @NotNull ConfigScope2 settings, @NotNull ReachabilityPolicy policy) throws LookupException {
    if (settings == null) {
      failNull(0);
    }
    if (policy == null) {
      failNull(1);
    }
    // When dir and p2 are both null, the checkNotNull call rejects p2.
    RepositoryLocation layout = dir != null ? RepositoryLocation.locate(dir, settings) : RepositoryLocation.create(Preconditions.checkNotNull(p2), null, settings);
    FileRepository2 repo = new FileRepository2(layout, policy, new ThreadGuard(layout.getGitDir(), Thread.currentThread()), settings, true);
    repo.initStores();
    return repo;
  }

  /**
   * Builds a second view that uses a different policy but shares this repository's layout, thread
   * guard, settings and store instances, so objects written through either view land in the same
   * pack store; the copy is marked untrusted.
   */
  @NotNull
  public static FileRepository2 withConfig(@NotNull final FileRepository2 repo, @NotNull final ReachabilityPolicy policy) {
    if (repo == null) {
      failNull(2);
    }
    if (policy == null) {
      failNull(3);
    }
    FileRepository2 copy = new FileRepository2(repo.layout, policy, repo.threadGuard, repo.settings, false);
    copy.packStore = repo.packStore;
    copy.objectStore = repo.objectStore;
    copy.refStore = repo.refStore;
    copy.treeReader = repo.treeReader;
    copy.attributes = repo.attributes;
    FileRepository2 result = copy;
    if (result == null) {
      failNull(4);
    }
    return result;
  }

  /**
   * Returns true only when a layout can be created for the path and reports that it exists; a
   * LookupException while creating it yields false instead of propagating.
   */
  public static boolean isRepository2(@NotNull Path path, @NotNull ConfigScope2 settings) {
    if (path == null) {
      failNull(5);
    }
    if (settings == null) {
      failNull(6);
    }
    try {
      return RepositoryLocation.create(path, null, settings).exists();
    } catch (LookupException e) {
      return false;
    }
  }

  /**
   * Returns the common git dir of the layout for dir; when no layout can be created, dir itself
   * comes back unchanged, so a path that is not a repository maps to itself.
   */
  @NotNull
  public static Path findGitDir2(@NotNull Path dir, @NotNull ConfigScope2 settings) {
    if (dir == null) {
      failNull(7);
    }
    if (settings == null) {
      failNull(8);
    }
    try {
      Path p2 = RepositoryLocation.create(dir, null, settings).getCommonGitDir();
      if (p2 == null) {
        failNull(9);
      }
      return p2;
    } catch (LookupException e) {
      if (dir == null) {
        failNull(10);
      }
      return dir;
    }
  }

  /**
   * Sets only the configuration fields; the store fields stay unset until initStores runs or a
   * factory method copies them in.
   */
  private FileRepository2(@NotNull RepositoryLocation layout, @NotNull ReachabilityPolicy policy, @NotNull ThreadGuard threadGuard, @NotNull ConfigScope2 settings, boolean trusted) {
    super(layout.getGitDir(), policy, settings, trusted);
    if (layout == null) {
      failNull(11);
    }
    if (policy == null) {
      failNull(12);
    }
    if (threadGuard == null) {
      failNull(13);
    }
    if (settings == null) {
      failNull(14);
    }
    this.layout = layout;
    this.policy = policy;
    this.threadGuard = threadGuard;
    this.settings = settings;
    this.trusted = trusted;
  }

  @Override
  @NotNull
  public RepositoryLocation getLayout() {
    RepositoryLocation result = this.layout;
    if (result == null) {
      failNull(15);
    }
    return result;
  }

  @Override
  @NotNull
  public NodeIterator getStorage() {
    this.threadGuard.run();
    // Each call wraps the shared fetching source in a fresh CachedObjectSource, so the cache of
    // one iterator is not shared with another.
    CachedObjectSource store = new CachedObjectSource(this.objectStore);
    return new RepositoryNodeIterator(store, this, this.threadGuard);
  }

  @Override
  @NotNull
  public TreeCursor getLog(boolean b, ObjectKey... keys) {
    this.threadGuard.run();
    // Null keys are dropped before the walk starts, so a call with only null keys walks from no
    // starting objects.
    return new ObjectLogWalk(Arrays.stream(keys).filter(Objects::nonNull).toArray(ObjectKey[]::new), this.objectStore, b, false, this.threadGuard);
  }

  @Override
  public TreeWalkable openObject(@NotNull ObjectKey key) {
    if (key == null) {
      failNull(16);
    }
    return new StoreTreeWalker(key, this.objectStore, 16, this.threadGuard);
  }

  @Override
  @Nullable
  public Object readContent(ObjectKey id, @NotNull ContentOption option, boolean follow) throws RepoException {
    if (option == null) {
      failNull(17);
    }
    this.threadGuard.run();
    // The id is checked through the inherited verifyObjects before the blob is fetched; the stored
    // object is cast to BlobObject and the option decides how its content is read.
    verifyObjects(Collections.singleton(id));
    return ((BlobObject)this.objectStore.getObject(id, ObjectKind.blob)).readWith(option);
  }

  @Override
  public boolean hasObject(@NotNull ObjectKey id, @Nullable ObjectKind objectType) throws LookupException {
    if (id == null) {
      failNull(18);
    }
    this.threadGuard.run();
    // Asks the delegate behind the fetching source directly; a null objectType is passed through
    // unchanged.
    return this.objectStore.getDelegate().contains(id, objectType);
  }

  @Override
  @NotNull
  public ContentSource2 getCommitRecord(@NotNull ObjectKey objectId) throws MissingObjectException2, IoFailureException, ConfigException3 {
    if (objectId == null) {
      failNull(19);
    }
    this.threadGuard.run();
    // The object is fetched as a blob and cast, then wrapped together with this repository in a
    // BlobLoader.
    BlobObject o = (BlobObject)this.objectStore.getObject(objectId, ObjectKind.blob);
    return new BlobLoader(this, o);
  }

  @Override
  @Nullable
  public EntryRecord findTreeEntry(@NotNull FilePathSpec spec, boolean terminator, @NotNull ObjectKey rootId, boolean followSymlinks) throws MissingObjectException2, IoFailureException, ConfigException3 {
    if (spec == null) {
      failNull(20);
    }
    if (rootId == null) {
      failNull(21);
    }
    this.threadGuard.run();
    // The search starts at the root path of the tree rootId with an empty queue, and the method
    // returns null when no entry matches.
    return TreeLookup.findEntry(spec, FilePathSpec.ROOT, terminator, followSymlinks, rootId, new TreeQueue(16), this.objectStore);
  }

  @Override
  @NotNull
  public CommitRange createSegment(int offset, int pageSize) {
    this.threadGuard.run();
    // Both suppliers are lambdas, so the range creates ObjectAccessor instances on demand, while
    // the config is read immediately.
    return new CommitRange(() -> new ObjectAccessor(this), this.getConfig2(), offset, pageSize, () -> this.threadGuard);
  }

  @Override
  @NotNull
  @SneakyThrows
  public CommitSummary getObjectInfo(ObjectKey objectId, boolean full, boolean follow) throws ConfigException3 {
    this.threadGuard.run();
    // follow selects the source: true reads through the fetching objectStore, while false reads
    // only the pack store through a PackedObjectSource. @SneakyThrows lets checked exceptions from
    // readSummary pass without being declared.
    CommitSummary result = this.treeReader.readSummary(objectId, follow ? this.objectStore : new PackedObjectSource(this.packStore), full);
    if (result == null) {
      failNull(22);
    }
    return result;
  }

  @Override
  @NotNull
  public CommitData loadObject(ObjectKey objectId, CommitMessageParser parser) throws MissingObjectException2, IoFailureException, RefException, ConfigException3 {
    this.threadGuard.run();
    try {
      // The id is first read as a commit. If that object is missing, its header is read instead,
      // and when the header reports a commit kind, the commit at the header's target id is loaded.
      // For example, an id whose header targets a commit resolves to that commit.
      CommitData result = this.treeReader.readCommit(objectId, this.objectStore, false, parser);
      if (result == null) {
        failNull(23);
      }
      return result;
    } catch (MissingObjectException2 ex) {
      try {
        RefInfo2 ref = this.treeReader.readHeader(objectId, this.objectStore);
        if (ref.getKind() != ObjectKind.commit) {
          // A header of any other kind rethrows the first failure.
          throw ex;
        } else {
          CommitData result2 = this.treeReader.readCommit(ref.getTargetId(), this.objectStore, false, parser);
          if (result2 == null) {
            failNull(24);
          }
          return result2;
        }
      } catch (MissingObjectException2 ignored) {
        // A missing object during the fallback also surfaces as the original exception, so callers
        // always see the first failure; other exceptions from the fallback propagate as they are.
        throw ex;
      }
    }
  }

  @Override
  @NotNull
  public RefInfo2 getTree(@NotNull ObjectKey treeId) throws MissingObjectException2, IoFailureException, RefException, ConfigException3 {
    if (treeId == null) {
      failNull(25);
    }
    this.threadGuard.run();
    RefInfo2 result = this.treeReader.readHeader(treeId, this.objectStore);
    if (result == null) {
      failNull(26);
    }
    return result;
  }

  @Override
  @NotNull
  @SneakyThrows
  public ObjectKey peel(@NotNull ObjectKey id) throws ConfigException3 {
    if (id == null) {
      failNull(27);
    }
    this.threadGuard.run();
    // Peels by reading a short summary through the fetching source and returning the summary's id.
    ObjectKey result = this.treeReader.readSummary(id, this.objectStore, false).getId();
    if (result == null) {
      failNull(28);
    }
    return result;
  }

  @Override
  public void collectCommits(@NotNull String prefix, @NotNull Set target) throws LookupException {
    if (prefix == null) {
      failNull(29);
    }
    if (target == null) {
      failNull(30);
    }
    this.threadGuard.run();
    int length = prefix.length();
    // the store is searched by whole bytes; the full prefix then filters the matches
    String evenPrefix = length % 2 == 1 ? prefix.substring(0, length - 1) : prefix;
    // For example, the prefix abc (length 3) becomes ab; the store reports every key whose first
    // byte is ab, and only the names that start with abc are added to target.
    this.packStore.findByPrefix(ByteParsing.parseHexPrefix(evenPrefix), (k) -> {
      if (((ObjectKey)k).getName().startsWith(prefix)) {
        target.add(k);
      }
    });
  }

  @Override
  @NotNull
  public Set getRefNames() {
    this.threadGuard.run();
    // Reads the names from the repository files under the admin path.
    Set result = RepositoryFiles.of(this.getAdminPath()).read();
    if (result == null) {
      failNull(31);
    }
    return result;
  }

  @Override
  @NotNull
  public ObjectKey hashObject(byte[] content) throws RepoException {
    this.threadGuard.run();
    // The id is derived from the blob content before any storage. Unlike writeTree and
    // createCommit, this method inserts without checking whether the pack store already holds the
    // id.
    ObjectKey id = ObjectData.computeId(ObjectKind.blob, content);
    final BlobObject o = new BlobObject(id, content.length, content, null, this.threadGuard);
    this.packStore.insert(o);
    this.reopen();
    if (id == null) {
      failNull(32);
    }
    return id;
  }

  @Override
  @NotNull
  public ObjectKey writeTree(final List entries) throws RepoException {
    this.threadGuard.run();
    TreeBuilder data = new TreeBuilder();

    // Each entry must be a ConfigData holding the name bytes in first, an ObjectKey in second and
    // a FileMode2 in third; add takes them in the order name, mode, id. An entry of any other type
    // fails with a ClassCastException.
    for(Object o : entries) {
      ConfigData nextEntry = (ConfigData)o;
      data.add((byte[])nextEntry.first, (FileMode2)nextEntry.third, (ObjectKey)nextEntry.second);
    }

    byte[] content = data.build();
    final ObjectKey hash = ObjectData.computeId(ObjectKind.tree, content);
    // Storage is keyed by content hash, so identical entries produce the same hash; on a repeat
    // call the existing tree is returned without an insert or a reopen.
    if (this.packStore.contains(hash, ObjectKind.tree)) {
      if (hash == null) {
        failNull(33);
      }
      return hash;
    } else {
      // TreeObject is also the carrier that createCommit uses for commit data.
      final TreeObject object = new TreeObject(hash, ObjectKind.tree, content);
      this.packStore.insert(object);
      this.reopen();
      if (hash == null) {
        failNull(34);
      }
      return hash;
    }
  }

  @Override
  @NotNull
  public ObjectKey createCommit(@NotNull ObjectKey tree, @NotNull List parents, @Nullable CommitMeta author, @Nullable CommitMeta committer, @NotNull String message) throws RepoException {
    if (tree == null) {
      failNull(35);
    }
    if (parents == null) {
      failNull(36);
    }
    if (message == null) {
      failNull(37);
    }
    this.threadGuard.run();
    // A missing author or committer is filled from the identity the configuration holds; if either
    // is still null afterwards, the method throws at the else branch.
    if (author == null) {
      author = Repository3.readIdentity(this);
    }

    if (committer == null) {
      committer = Repository3.readIdentity(this);
    }

    if (author != null && committer != null) {
      // The parents list is copied into a new ArrayList before the commit bytes are built.
      byte[] data = new CommitBuilder().build(tree, new ArrayList(parents), author, committer, message);
      ObjectKey commitId = ObjectData.computeId(ObjectKind.commit, data);
      // Same deduplication as in writeTree: a commit whose bytes hash to a stored id is not
      // inserted again.
      if (this.packStore.contains(commitId, ObjectKind.commit)) {
        if (commitId == null) {
          failNull(38);
        }

        return commitId;
      } else {
        TreeObject object = new TreeObject(commitId, ObjectKind.commit, data);
        this.packStore.insert(object);
        this.reopen();
        if (commitId == null) {
          failNull(39);
        }

        return commitId;
      }
    } else {
      throw new RepoException("user.name and/or user.email configuration is missing");
    }
  }

  @Override
  @NotNull
  public List getRefs() throws LookupException {
    this.threadGuard.run();
    RefScanResult allRefs = this.refStore.scanAll();
    // Copies the scanned refs into a new list that the caller owns.
    return new ArrayList(allRefs.refs);
  }

  @Override
  public RefInfo getRef(@NotNull String name) {
    if (name == null) {
      failNull(40);
    }
    // Runs without the thread guard check and returns null when no ref has the name.
    return this.refStore.findRef(name);
  }

  @Override
  @NotNull
  public final Pair getIndex(boolean resolve) throws LookupException {
    // There are three outcomes. When HEAD is absent, the pair is (the id from findObjectId("HEAD")
    // if resolve is set, else null; null). When HEAD is symbolic and points at another ref, for
    // example refs/heads/main, the pair is (that ref's name, its peeled id). Otherwise the pair is
    // (null, the target's id).
    RefInfo ref = this.getRef("HEAD");
    if (ref == null) {
      return new Pair(resolve ? this.refStore.findObjectId("HEAD") : null, null);
    } else {
      RefInfo target = ref.getTarget();
      // A symbolic ref whose target equals itself is treated like a detached HEAD.
      if (ref.isSymbolic() && !target.equals(ref)) {
        String name = target.getName();
        ObjectKey dObj = this.peelOrSelf(target.getObjectId());
        return new Pair(Ref2.of(name), dObj);
      } else {
        return new Pair(null, target.getObjectId());
      }
    }
  }

  @Override
  @NotNull
  public List getRefLog(String name, boolean full) {
    // The pair holds the entries in first and diagnostic lines in second; the diagnostics are only
    // logged, and a missing reflog yields an empty immutable list.
    Pair result = this.refStore.readReflog(name, full);
    if (result == null) {
      log.debug("No reflog for " + name);
      List empty = Collections.emptyList();
      if (empty == null) {
        failNull(41);
      }
      return empty;
    } else {
      for(Object o : (List)result.second) {
        log.debug((String)o);
      }

      List data = (List)result.first;
      if (data == null) {
        failNull(42);
      }

      return data;
    }
  }

  @Override
  @NotNull
  public GitConfig2 getConfig2() {
    // Makes sure the file is loaded before returning it; the same config instance is shared with
    // every copy.
    this.attributes.ensureLoaded();
    GitConfigFile result = this.attributes;
    if (result == null) {
      failNull(43);
    }
    return result;
  }

  @Override
  @Nullable
  public RepoState getWorkingState() {
    // A repository without a work tree reports null. The checks stop at the first match, so their
    // order sets priority: a git dir holding both rebase-merge and MERGE_HEAD reports
    // REBASING_MERGE, not MERGING.
    Path workDir = this.layout.getWorkTreeDir();
    if (workDir == null) {
      return null;
    } else {
      Path gitDir = this.layout.getGitDir();
      // Only this marker is looked up in the work tree, and it must be a regular file; the other
      // markers are checked under the git dir as either files or directories.
      if (Files.isRegularFile(workDir.resolve(".dotest"))) {
        return RepoState.REBASING_REBASING;
      } else if (existsUnder(gitDir, ".dotest-merge")) {
        return RepoState.REBASING_INTERACTIVE;
      } else if (!existsUnder(gitDir, "rebase-apply/rebasing") && !existsUnder(gitDir, "rebase-apply/applying") && !existsUnder(gitDir, "rebase-apply")) {
        if (existsUnder(gitDir, "rebase-merge/interactive")) {
          return RepoState.REBASING_INTERACTIVE;
        } else if (existsUnder(gitDir, "rebase-merge")) {
          return RepoState.REBASING_MERGE;
        } else if (existsUnder(gitDir, "MERGE_HEAD")) {
          return RepoState.MERGING;
        } else if (existsUnder(gitDir, "BISECT_LOG")) {
          return RepoState.BISECTING;
        } else if (existsUnder(gitDir, "CHERRY_PICK_HEAD")) {
          return RepoState.CHERRY_PICKING;
        } else if (existsUnder(gitDir, "REVERT_HEAD")) {
          return RepoState.REVERTING;
        } else if (existsUnder(gitDir, "sequencer/todo")) {
          return readSequencerOperation(gitDir);
        } else {
          return null;
        }
      } else {
        return RepoState.REBASING_REBASING;
      }
    }
  }

  @Nullable
  public static RepoState readSequencerOperation(Path gitDir) {
    Path todoFile = gitDir.resolve("sequencer/todo");
    if (!Files.isRegularFile(todoFile)) {
      return null;
    } else {
      List lines;
      try {
        lines = Files.readAllLines(todoFile);
      } catch (IOException e) {
        log.debug(e.getMessage());
        return null;
      }

      if (lines.size() < 1) {
        return null;
      } else {
        String line = (String)lines.get(0);
        int end = Strings.indexOfAny(line, " \t\r\n");
        // The line is trimmed only when a separator appears after the first character. With a
        // leading space, as in " pick", end is 0, so the whole line is compared and the result is
        // null.
        if (end >= 1) {
          line = line.substring(0, end);
        }

        if ("pick".equals(line)) {
          return RepoState.CHERRY_PICKING_COMMITTED;
        } else {
          return "revert".equals(line) ? RepoState.REVERTING_COMMITTED : null;
        }
      }
    }
  }

  @Override
  @NotNull
  public List listWorktrees(boolean includeCur) throws LookupException {
    Path adminDir = this.layout.getGitDir();
    Path mergeHead = adminDir.resolve("MERGE_HEAD");
    if (!Files.isRegularFile(mergeHead)) {
      List empty = Collections.emptyList();
      if (empty == null) {
        failNull(44);
      }
      return empty;
    } else {
      List parents = new ArrayList();
      String content = RepositoryLocation.readFile(mergeHead, true);

      for(String line : content.split("\n")) {
        ObjectKey dobj = ObjectKeyFactory.parse(line);
        dobj = this.peelOrSelf(dobj);
        parents.add(dobj);
      }

      if (includeCur) {
        Path orig = adminDir.resolve("ORIG_HEAD");
        if (Files.isRegularFile(orig)) {
          content = RepositoryLocation.readFile(orig, true);
          ObjectKey origRef = ObjectKeyFactory.parse(content);
          origRef = this.peelOrSelf(origRef);
          parents.add(0, origRef);
        }
      }

      if (parents == null) {
        failNull(45);
      }

      return parents;
    }
  }

  @Override
  @Nullable
  public Path getGitPath(@NotNull String name) {
    if (name == null) {
      failNull(46);
    }
    // Hooks are looked up in the common git dir, and a file counts only when it is executable;
    // otherwise the method returns null.
    Path adminDir = this.layout.getCommonGitDir();
    Path ext = adminDir.resolve("hooks").resolve(name);
    return Files.isExecutable(ext) ? ext : null;
  }

  @Override
  protected boolean isValid() {
    // Validity depends only on whether the pack store reports itself available.
    return this.packStore.isAvailable();
  }

  /**
   * Files.exists is true for directories as well as files, so a directory marker such as
   * rebase-merge counts.
   */
  private static boolean existsUnder(Path commonAdminDir, String relativePath) {
    return Files.exists(commonAdminDir.resolve(relativePath));
  }

  @Override
  public void compact() throws LookupException {
    this.repoState.run();
  }

  @Override
  @NotNull
  public DefaultSettings getRepoStatus() {
    // Status is read from the common dir, not from the per-worktree git dir.
    DefaultSettings result = DefaultSettings.of(this.getCommonDir());
    if (result == null) {
      failNull(47);
    }
    return result;
  }

  @Override
  public void closeResources() {
    // The guard is checked first and released only after the stores have been closed.
    this.threadGuard.run();
    this.releaseStores();
    this.threadGuard.release();
  }

  @Override
  @SneakyThrows
  public void doInit() {
    // The layout is recreated with create from the current git dir, the configured work tree and
    // the settings, rather than found again with locate; the stores are then rebuilt, which
    // repeats the format check.
    this.threadGuard.run();
    this.releaseStores();
    this.layout = RepositoryLocation.create(this.layout.getGitDir(), this.layout.getConfiguredWorkTree(), this.layout.getSettings());
    this.initStores();
  }

  @Override
  @NotNull
  protected Repository3 getSnapshot() {
    // The snapshot always uses the default policy. Unlike withConfig, it builds a new fetching
    // source over the shared pack store, passing this repository, not the copy, as the owner, and
    // it keeps the trusted flag.
    FileRepository2 copy = new FileRepository2(this.layout, ReachabilityPolicy.DEFAULT, this.threadGuard, this.settings, this.trusted);
    copy.packStore = this.packStore;
    copy.objectStore = new FetchingObjectSource(this.packStore, ReachabilityPolicy.DEFAULT, this);
    copy.refStore = this.refStore;
    copy.attributes = this.attributes;
    copy.treeReader = this.treeReader;
    FileRepository2 result = copy;
    if (result == null) {
      failNull(48);
    }
    return result;
  }

  @Override
  @NotNull
  protected ThreadGuard getOpenTask() {
    ThreadGuard result = this.threadGuard;
    if (result == null) {
      failNull(49);
    }
    return result;
  }

  @Override
  @Nullable
  public GitConfig getCachedValue() throws RepoException {
    try {
      // The bugtraq config may be null; an IOException while building the result is rethrown
      // wrapped in a RepoException.
      BugtraqConfig bugtraqBundle = this.loadBugtraqConfig();
      return GitConfig.create(new ConfigLookup(this.attributes), bugtraqBundle);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  @Override
  @Nullable
  public Integer getRepositoryVersion() throws LookupException {
    this.threadGuard.run();
    return this.layout.getFormatVersion();
  }

  private void initStores() {
    // The order follows the dependencies: the pack store is built before the fetching source and
    // the maintenance helper, the config before the helper, and the helper before the parser. The
    // format check runs last, so when it fails every store has already been assigned.
    this.packStore = new ObjectStore(ObjectStore.scanPacks(this.layout.getCommonGitDir()), this.layout.getCommonGitDir(), this.threadGuard);
    this.objectStore = new FetchingObjectSource(this.packStore, this.policy, this);
    this.refStore = new RefDirectory(this.layout.getCommonGitDir(), this.layout.getGitDir());
    this.attributes = GitConfigFile.open(this.layout.getCommonGitDir(), this.settings);
    this.repoState = new RepositoryMaintenance(this.layout, this.attributes, this.packStore, this.refStore);
    this.treeReader = new ObjectParser(RepositoryFiles.of(this.layout.getGitDir()), this.repoState);
    this.checkFormatVersion();
  }

  @SneakyThrows
  private void checkFormatVersion() {
    // A null version fails at checkNotNull. Versions 0 and 1 pass, and 2 or higher throws a
    // LookupException, which @SneakyThrows lets through undeclared.
    int version = Preconditions.checkNotNull(this.layout.getFormatVersion());
    if (version > 1) {
      throw new LookupException("Unknown repository format \"" + version + "\"; expected \"0\"");
    }
  }

  private void releaseStores() {
    // A released state is valid only if all three store fields are null, and checkState enforces
    // this, so a second call finds nulls and changes nothing. Otherwise the object and ref stores
    // are closed, and the pack store is only cleared; the config, parser and maintenance helper
    // stay as they are.
    if (this.objectStore == null) {
      Preconditions.checkState(this.packStore == null);
      Preconditions.checkState(this.refStore == null);
    } else {
      this.objectStore.close();
      this.objectStore = null;
      this.packStore = null;
      this.refStore.close();
      this.refStore = null;
    }
  }

  @Nullable
  private BugtraqConfig loadBugtraqConfig() throws RepoException {
    // With a work tree, .gitbugtraq is read from disk, and the result is null when it is not a
    // regular file. Without a work tree, the file is read from the tree of the HEAD commit, and
    // the result is null when there is no HEAD, no entry or no content.
    FilePathSpec bugtraqPath = FilePathSpec.parse(".gitbugtraq");
    Path worktree = this.layout.getWorkTreeDir();
    if (worktree != null) {
      Path bugtraqFile = worktree.resolve(bugtraqPath.getPath());
      if (!Files.isRegularFile(bugtraqFile)) {
        return null;
      } else {
        GitConfigFile config = GitConfigFile.create(bugtraqFile, this.settings, null, GitDirectory.of(this.getAdminPath()));
        config.load();
        return new ConfigLookup(config);
      }
    } else {
      ObjectKey headId = this.getHead();
      if (headId == null) {
        return null;
      } else {
        CommitData head = this.getObject(headId);
        EntryRecord bugtraqFile = this.findTreeEntry(bugtraqPath, false, head.getTreeId(), false);
        if (bugtraqFile == null) {
          return null;
        } else {
          // The option callback reads every byte of the stream, so data holds the whole file.
          byte[] data = (byte[])this.readContent(bugtraqFile.getHash(), (stream) -> {
            return StreamTask.readAll(stream);
          }, true);
          if (data == null) {
            return null;
          } else {
            // The source label names the file and the HEAD commit id so that parse errors show
            // where the config came from.
            Config2 config = StreamConfig.fromStream(new ByteArrayInputStream(data), bugtraqPath.getPath() + " at commit " + head.getId().getName());
            return new ConfigLookup(config);
          }
        }
      }
    }
  }

  // Reports a @NotNull violation for the given parameter or return slot.
  private static void failNull(int index) {
    // The index chooses one of two forms. Return slots get the must-not-return message with no
    // argument and an IllegalStateException. All other indices get the parameter message with one
    // argument and an IllegalArgumentException. For example, failNull(17) yields "Argument 1 for
    // @NotNull parameter must not be null" as an IllegalArgumentException.
    String format;
    switch(index) {
      case 4:
      case 9:
      case 10:
      case 15:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 31:
      case 32:
      case 33:
      case 34:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:
        format = "@NotNull method must not return null";
        break;
      default:
        format = "Argument %s for @NotNull parameter must not be null";
    }

    int argCount;
    switch(index) {
      case 4:
      case 9:
      case 10:
      case 15:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 31:
      case 32:
      case 33:
      case 34:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:
        argCount = 0;
        break;
      default:
        argCount = 1;
    }

    Object[] args;
    switch(index) {
      case 4:
      case 9:
      case 10:
      case 15:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 31:
      case 32:
      case 33:
      case 34:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:
        args = new Object[argCount];
        break;
      default:
        args = new Object[argCount];
    }

    // The argument is the zero-based position of the parameter in its method: index 37 gives "4"
    // for message, the fifth parameter of createCommit, and index 1 gives "3" for policy in
    // openWithFilter.
    switch(index) {
      case 1:
      case 14:
        args[0] = "3";
        break;
      case 2:
      case 5:
      case 7:
      case 11:
      case 16:
      case 18:
      case 19:
      case 20:
      case 25:
      case 27:
      case 29:
      case 35:
      case 40:
      case 46:
        args[0] = "0";
        break;
      case 3:
      case 6:
      case 8:
      case 12:
      case 17:
      case 30:
      case 36:
        args[0] = "1";
        break;
      case 4:
      case 9:
      case 10:
      case 15:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 31:
      case 32:
      case 33:
      case 34:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:
        break;
      case 37:
        args[0] = "4";
        break;
      default:
        args[0] = "2";
    }

    String message = String.format(format, args);
    Object exception;
    switch(index) {
      case 4:
      case 9:
      case 10:
      case 15:
      case 22:
      case 23:
      case 24:
      case 26:
      case 28:
      case 31:
      case 32:
      case 33:
      case 34:
      case 38:
      case 39:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 47:
      case 48:
      case 49:
        exception = new IllegalStateException(message);
        break;
      default:
        exception = new IllegalArgumentException(message);
    }

    // Every path ends in this throw, so the method never returns normally.
    throw (RuntimeException)exception;
  }
}
