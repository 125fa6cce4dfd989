/*
 * Adapts a JGit FileRepository to the Repository3 contract. Static helpers open and validate a
 * repository, and instance methods read commits, tags, trees, blobs, refs and reflogs, and write
 * blobs, trees and commits. Most instance methods reach JGit through getRawRepository or
 * getObjectReader, which first run the shared ThreadGuard. getObjectReader lazily creates one
 * ObjectReader, and the two cached RevWalks reuse it. Keys are turned into JGit ObjectIds with
 * toObjectId, and JGit failures are rewrapped as the program's own exceptions. closeResources and
 * doInit release the reader, the walks and the repository together, and doInit then rebuilds the
 * repository from the same paths.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.eclipse.jgit.dircache.InvalidPathException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevCommitList;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.IO;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JGitRepository extends Repository3 {

  /**
   * Upper bound on the commit summary length kept by parseCommitMessage. It is read from
   * configuration, clamped to 0..Integer.MAX_VALUE, and defaults to 64 * 1024 = 65536 characters.
   */
  private static final int maxCommitMessageLength = Config
      .getInt("log.maxCommitMessageLength", 0, Integer.MAX_VALUE, 64 * 1024);

  static final boolean useMmapForPackFiles = Config
      .getBoolean("core.jgit.useMmapForPackFiles", false);

  private static final Logger LOG = LoggerFactory.getLogger("norterex.core.repository");

  /**
   * Evaluated once, when the class loads, by probing MmapSupport.
   */
  static boolean useMmap = new MmapSupport().isAvailable();

  @NotNull
  private final ConfigScope2 fsContext;

  @NotNull
  private final ThreadGuard threadGuard;

  @NotNull
  private final Path workDir;

  /**
   * Passed to the superclass too. open3 sets it to true and withCache sets it to false; snapshots
   * copy it.
   */
  private final boolean readOnly;

  /**
   * Not final because doInit replaces it with a freshly built repository. releaseResources sets it
   * to null, and after that getRawRepository fails its not-null check.
   */
  @NotNull
  private FileRepository repository;

  @NotNull
  private RepositoryLocation repositoryLocation;

  /**
   * Created on first use by getObjectReader and then shared by both cached RevWalks, so it must be
   * closed only together with them in releaseResources.
   */
  @Nullable
  private ObjectReader objectReader;

  /**
   * Breadth-style walk used by getRevWalk(false). It is replaced with a new walk once it has
   * cached more than 1000 entries.
   */
  @Nullable
  private CachedRevWalk revWalk;

  /**
   * Walk returned by getRevWalk(true), which parseCommitSummary uses for parentless lookups. It
   * has the same 1000-entry replacement rule as revWalk.
   */
  @Nullable
  private CachedRevWalk ancestryRevWalk;

  @SneakyThrows
  public static Repository3 open3(
      @Nullable Path workTree, @Nullable Path gitDir,
      @NotNull ConfigScope2 fsContext, @NotNull ReachabilityPolicy reachabilityPolicy) {
    FileRepository repo = buildRepository(workTree, gitDir, fsContext);
    Path expectedPath = Preconditions.checkNotNull(workTree != null ? workTree : gitDir);
    if (!Files.isDirectory(repo.getDirectory().toPath())) {
      throw new InvalidRepositoryException("GIT_DIR for repository at '"
          + expectedPath + "' does not exist.");
    }
    Path commonDirectory = repo.getCommonDirectory().toPath();
    if (!Files.isDirectory(commonDirectory.resolve("objects"))
        || !Files.isDirectory(commonDirectory.resolve("refs"))) {
      throw new InvalidRepositoryException("GIT_DIR for repository at '"
          + expectedPath + "' does not seem to be valid.");
    }
    return new JGitRepository(
        expectedPath, repo, reachabilityPolicy, fsContext, new ThreadGuard(
        repo.getDirectory().toPath(), Thread.currentThread()
    ), true);
  }

  @NotNull
  public static Repository3 withCache(
      @NotNull JGitRepository source, @NotNull ReachabilityPolicy reachabilityPolicy) {
    return new JGitRepository(
        source.repositoryLocation.getPath(), source.repository, reachabilityPolicy,
        source.fsContext, source.threadGuard, false
    );
  }

  @SneakyThrows
  @NotNull
  public static FileRepository buildRepository(
      @Nullable Path workTree, @Nullable Path gitDir, @NotNull ConfigScope2 fsContext) {
    Preconditions.check(workTree != null || gitDir != null);
    try {
      FileRepositoryBuilder builder = new FileRepositoryBuilder();
      if (workTree != null) {
        builder.setWorkTree(workTree.toFile());
      }
      if (gitDir != null) {
        builder.setGitDir(gitDir.toFile());
      }
      builder.setFS(fsContext.getFileSystem());
      return (FileRepository) builder.build();
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
  }

  @NotNull
  public static CommitData toCommitInfo(
      @NotNull RevCommit revCommit, @NotNull CommitMessageParser messageParser) {
    ObjectKey hash = ObjectKeyFactory.of(revCommit);
    ObjectKey tree = ObjectKeyFactory.of(revCommit.getTree());
    // getUniqueParents can return null or an empty array, and both cases map to an empty,
    // immutable list.
    final RevCommit[] parents = getUniqueParents(revCommit);
    List<ObjectKey> parentKeys;
    if (parents == null || parents.length == 0) {
      parentKeys = Collections.emptyList();
    } else {
      parentKeys = new ArrayList<>(parents.length);
      for (RevCommit parent : parents) {
        parentKeys.add(ObjectKeyFactory.of(parent));
      }
    }

    final String msg;
    try {
      msg = revCommit.getFullMessage();
    } catch (IllegalCharsetNameException e) {
      LOG.debug(e.getMessage(), e);
      return CommitData.of(
          hash,
          tree,
          CommitData.NULL_KEY,
          CommitData.NULL_KEY,
          0L,
          "Invalid commit: " + e.getMessage(),
          null,
          null,
          parentKeys);
    }
    PersonIdent committer = revCommit.getCommitterIdent();
    PersonIdent author = revCommit.getAuthorIdent();
    // The summary may be truncated to maxCommitMessageLength by parseCommitMessage, and the body
    // passes through unchanged.
    Pair commitMessagePair = parseCommitMessage(msg, messageParser);
    final GpgSignature signature = GpgSignature.of(revCommit.getRawGpgSignature());
    return CommitData.of(
        hash,
        tree,
        author,
        committer,
        getCommitTimeSeconds(revCommit),
        (String) commitMessagePair.first,
        (String) commitMessagePair.second,
        signature,
        parentKeys);
  }

  @NotNull
  public static List readReflog(String refPath, Repository repo, boolean withTimestamps) {
    List rv;
    File logfile = new File(refPath.startsWith("refs/") ? repo.getCommonDirectory() : repo.getDirectory(), "logs/" + refPath);
    try {
      if (!logfile.isFile()) {
        rv = Collections.emptyList();
      } else {
        byte[] log = IO.readFully(logfile);
        rv = new ArrayList<>();
        // parsing is done back to start, since the reflog is appended to the file
        // so we read last entries first, the newer the closer to the end of the file.
        int rs = RawParseUtils.prevLF(log, log.length);
        while (rs >= 0) {
          rs = RawParseUtils.prevLF(log, rs);
          try {
            rv.add(parseReflogEntry(log, rs < 0 ? 0 : rs + 2, withTimestamps));
          } catch (IOException | InvalidObjectIdException e) {
            LOG.debug(logfile + ": " + e.getMessage()); // stumbled on an malformed entry
          }
        }
      }
    } catch (IOException e) {
      LOG.error(logfile + ": " + e.getMessage());
      rv = Collections.emptyList();
    }
    return rv;
  }

  /**
   * Reports false whenever JGit cannot set up the builder, not only when the repository has a work
   * tree.
   */
  public static boolean isBareRepository(@NotNull Path gitDir, @NotNull ConfigScope2 context) {
    try {
      FileRepositoryBuilder builder = new FileRepositoryBuilder();
      builder.setGitDir(gitDir.toFile());
      builder.setFS(context.getFileSystem());
      builder = builder.setup();
      return builder.isBare();
    } catch (IOException | JGitIllegalArgumentException e) {
      return false;
    }
  }

  @NotNull
  public static Path resolveCommonDir(@NotNull Path gitDir, @NotNull ConfigScope2 context) {
    try {
      BaseRepositoryBuilder<?, ?> builder = new BaseRepositoryBuilder<>();
      builder.setGitDir(gitDir.toFile());
      builder.setFS(context.getFileSystem());
      builder = builder.setup();
      File commonDir = builder.getGitCommonDir();
      return commonDir != null ? commonDir.toPath() : gitDir;
    } catch (IOException | JGitIllegalArgumentException e) {
      return gitDir;
    }
  }

  /**
   * Copies the key into a 20-byte buffer, the size of a raw SHA-1 object id, and builds a JGit
   * ObjectId from it.
   */
  public static ObjectId toObjectId(@NotNull ObjectKey key) {
    byte[] raw = new byte[20];
    key.copyTo(raw, 0);
    return ObjectId.fromRaw(raw);
  }

  private JGitRepository(
      @NotNull Path workDir, @NotNull FileRepository repository,
      @NotNull ReachabilityPolicy reachabilityPolicy,
      @NotNull ConfigScope2 fsContext, @NotNull ThreadGuard threadGuard, boolean readOnly) {
    // The superclass is keyed by the git directory, while workDir is kept separately as the
    // user-facing location.
    super(repository.getDirectory().toPath(), reachabilityPolicy, fsContext, readOnly);
    this.workDir = workDir;
    this.repository = repository;
    this.readOnly = readOnly;
    this.repositoryLocation = createLocation(workDir, repository, fsContext);
    this.fsContext = fsContext;
    this.threadGuard = threadGuard;
  }

  @Override
  @NotNull
  public RepositoryLocation getLayout() {
    return this.repositoryLocation;
  }

  @Override
  @NotNull
  public NodeIterator getStorage() {
    // The iterator gets the shared lazily created reader, so it must be used on the thread the
    // ThreadGuard allows.
    return LazyTreeIterator.of(this, getObjectReader());
  }

  @Override
  @NotNull
  public TreeCursor getLog(boolean anyDiffOnly, ObjectKey... refs)
      throws RepoException {
    // The TreeWalk and the guard are given as suppliers, so the reader is only created when the
    // iterator actually builds its walk.
    TreeWalkBuilder tw = new TreeWalkBuilder(
        this,
        () -> new TreeWalk(getObjectReader()),
        () -> threadGuard);
    tw.setRecursive(true);
    if (anyDiffOnly) {
      tw.setAnyDiffFilter();
    }
    // Null revisions are skipped rather than added as empty trees, so the number of compared trees
    // can be smaller than refs.length.
    for (ObjectKey rev : refs) {
      if (rev != null) {
        tw.addTree(rev);
      }
    }
    return tw.createIterator();
  }

  @Override
  public TreeWalkable openObject(@NotNull ObjectKey hash) {
    return new RepoTreeWalker(hash, repository);
  }

  @SneakyThrows
  @Override
  @Nullable
  public Object readContent(
      ObjectKey objectKey, @NotNull ContentOption blobLoader, boolean verifyExistence) {
    // verifyObjects runs before the read, so any handling of objects that are not present yet
    // happens before JGit is asked to open one.
    threadGuard.run();
    verifyObjects(Collections.singleton(objectKey));
    try {
      ObjectLoader loader = getObjectReader().open(toObjectId(objectKey), ObjectReader.OBJ_ANY);
      // When verifyExistence is false, a null loader and a MissingObjectException both give null.
      // When it is true, both give RepoException.
      if (loader == null) {
        if (verifyExistence) {
          throw new RepoException("blob " + objectKey + "found but could not be loaded");
        }
        return null;
      }
      // The stream is closed after blobLoader.consume returns, so the consumer must fully read
      // what it needs inside consume.
      try (InputStream inputStream = loader.openStream()) {
        return blobLoader.consume(inputStream);
      }
    } catch (MissingObjectException e) {
      if (verifyExistence) {
        throw new RepoException("blob " + objectKey + "found but could not be loaded");
      }
      return null;
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @Override
  public boolean hasObject(@NotNull ObjectKey objectKey, @Nullable ObjectKind hint) {
    try {
      // When a kind hint is given, its numeric id is passed as the expected JGit type. Otherwise
      // OBJ_ANY accepts any object with this id.
      return getObjectReader().has(toObjectId(objectKey),
          hint != null ? hint.getId() : ObjectReader.OBJ_ANY);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @Override
  @NotNull
  public ContentSource2 getCommitRecord(@NotNull ObjectKey commitId) {
    ObjectLoader loader;
    try {
      // Opens the object and expects it to be of the blob kind. Opening failures become
      // RepoException, and the loader is read lazily by StreamBlobLoader.
      loader = getObjectReader().open(toObjectId(commitId), ObjectKind.blob.getId());
    } catch (IOException e) {
      throw new RepoException(e);
    }
    return new StreamBlobLoader(this, loader);
  }

  @SneakyThrows
  @Nullable
  @Override
  public EntryRecord findTreeEntry(
      @NotNull FilePathSpec path, boolean followCopies,
      @NotNull ObjectKey headSha, boolean includeErrors) {
    // FileHistoryWalker.create returns null when it has nothing to report for the path, and the
    // method then returns null too. Otherwise the entry uses the first position in the walk (index
    // 0) for the object id and file type.
    FileHistoryWalker walker
        = FileHistoryWalker.create(getRawRepository(), path, followCopies, includeErrors,
        threadGuard, headSha);
    if (walker == null) {
      return null;
    }
    EntryRecord result = new EntryRecord(
        walker.getPathFor(new CommitCollector()),
        Preconditions.checkNotNull(walker.getObjectIdAt(0)),
        walker.getFileTypeAt(0));
    return result;
  }

  @Override
  @NotNull
  public CommitRange createSegment(final int startPos, final int limit) {
    // The guard is checked now, but the reader is only fetched when the range's supplier runs, so
    // it is also bound to this thread at that point.
    this.threadGuard.run();
    return new CommitRange(
        () -> {
          ObjectReader objectReader = getObjectReader();
          return new CommitPageIterator(this, objectReader);
        },
        getConfig2(),
        startPos,
        limit,
        () -> this.threadGuard);
  }

  @SneakyThrows
  @Override
  @NotNull
  public CommitSummary getObjectInfo(final ObjectKey commitId, boolean parentless,
      boolean tolerateMissing) {
    // The outer try maps failures from both the first attempt and the retry. A missing object
    // becomes ConfigException3 carrying the id that was actually missing, and a non-commit object
    // becomes MissingObjectException2.
    try {
      try {
        return parseCommitSummary(commitId, parentless);
      } catch (MissingObjectException e) {
        // retry once if the missing objects could be made available
        if (!tolerateMissing
            || !getFilterConfig().checkLenient(Collections.singleton(commitId), this)) {
          throw e;
        }
        return parseCommitSummary(commitId, parentless);
      }
    } catch (MissingObjectException e) {
      throw new ConfigException3(ObjectKeyFactory.of(e.getObjectId()));
    } catch (IncorrectObjectTypeException e) {
      throw new MissingObjectException2(commitId, ObjectKind.blob, ObjectKind.commit);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @NotNull
  @Override
  public CommitData loadObject(final ObjectKey commitId, final CommitMessageParser parser) {
    // Same retry-once pattern as getObjectInfo, but the lenient check is always tried, because
    // there is no tolerateMissing flag.
    try {
      try {
        return parseCommitInfo(commitId, parser);
      } catch (MissingObjectException e) {
        if (!getFilterConfig().checkLenient(Collections.singleton(commitId), this)) {
          throw e;
        }
        return parseCommitInfo(commitId, parser);
      }
    } catch (MissingObjectException e) {
      throw new ConfigException3(ObjectKeyFactory.of(e.getObjectId()));
    } catch (IncorrectObjectTypeException e) {
      throw new MissingObjectException2(commitId, ObjectKind.blob, ObjectKind.commit);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @NotNull
  @Override
  public RefInfo2 getTree(@NotNull final ObjectKey treeId) {
    try {
      final ObjectId treeObjectId = toObjectId(treeId);
      // parseAny does not peel, so an annotated tag comes back as a RevTag. Only that case returns
      // a result. Any other object kind ends in MissingObjectException2.
      RevObject rev = getRevWalk(false).parseAny(treeObjectId);
      if (rev == null) {
        throw new ConfigException3(ObjectKeyFactory.of(treeObjectId));
      }
      if (rev instanceof RevTag) {
        RevTag tag = (RevTag) rev;
        RevObject dereferenced = tag.getObject();
        final ObjectKind objectKind = ObjectKind.fromType(dereferenced.getType());
        ObjectKey derefId;
        derefId = ObjectKeyFactory.of(dereferenced);
        // The tag message and its raw GPG signature, decoded as UTF-8 when present, are joined
        // into one normalized string.
        return new RefInfo2(
            treeId,
            objectKind,
            derefId,
            CommitMeta.fromPersonIdent(tag.getTaggerIdent()),
            Strings.normalize(tag.getFullMessage() + (tag.getRawGpgSignature() != null ? new String(tag.getRawGpgSignature(), StandardCharsets.UTF_8) : ""))
        );
      }
      throw new MissingObjectException2(treeId, ObjectKind.blob, ObjectKind.commit);
    } catch (MissingObjectException e) {
      throw new ConfigException3(ObjectKeyFactory.of(
          e.getObjectId()));
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @NotNull
  @Override
  public ObjectKey peel(@NotNull final ObjectKey commitId) {
    final ObjectKey sha1;
    try {
      // JGit's parseCommit peels annotated tags, so a tag id gives the id of the commit it points
      // to, and a commit id gives itself.
      sha1 = ObjectKeyFactory.of(getRevWalk(false).parseCommit(toObjectId(commitId)));
    } catch (MissingObjectException e) {
      throw new ConfigException3(commitId);
    } catch (IncorrectObjectTypeException e) {
      throw new MissingObjectException2(commitId, ObjectKind.blob, ObjectKind.commit);
    } catch (IOException e) {
      throw new RepoException(e);
    }
    return sha1;
  }

  @SneakyThrows
  @Override
  public void collectCommits(@NotNull String prefix, @NotNull Set result) {
    try {
      // An invalid hex prefix throws IllegalArgumentException, which is wrapped. An ambiguous
      // prefix adds every matching object, and an unknown one adds nothing.
      AbbreviatedObjectId abbrev = AbbreviatedObjectId.fromString(prefix);
      ObjectReader or = getObjectReader();
      for (ObjectId resolved : or.resolve(abbrev)) {
        result.add(ObjectKeyFactory.of(resolved));
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new RepoException("Could not find commit for " + prefix, e);
    }
  }

  @SneakyThrows
  @Override
  @NotNull
  public Set getRefNames() {
    try {
      Set refNames = new HashSet<>();
      // Collects the repository's shallow-commit ids, and an empty set means none are recorded.
      for (ObjectId shallow : getObjectReader().getShallowCommits()) {
        refNames.add(ObjectKeyFactory.of(shallow));
      }
      return refNames;
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
  }

  @SneakyThrows
  @Override
  @NotNull
  public ObjectKey hashObject(byte[] data) {
    threadGuard.run();
    ObjectKey key;
    // The inserter is closed by try-with-resources. reopen() is called only after a non-null id,
    // before the key is returned.
    try (ObjectInserter inserter = getRawRepository().newObjectInserter()) {
      ObjectId id = inserter.insert(Constants.OBJ_BLOB, data);
      if (id == null) {
        throw new RepoException("Insert failed.");
      } else {
        reopen();
        key = ObjectKeyFactory.of(id);
      }
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
    return key;
  }

  @SneakyThrows
  @Override
  @NotNull
  public ObjectKey writeTree(List content) {
    threadGuard.run();
    TreeFormatter treeFormatter = new TreeFormatter();
    try {
      // Each entry is a triple: first is the raw name bytes, second is the target ObjectKey, and
      // third is the FileMode2. TreeFormatter rejects invalid names with InvalidPathException,
      // which is wrapped before anything is written.
      for (ConfigData entry : (List<ConfigData>) content) {
        FileMode2 fileMode = (FileMode2) entry.third;
        treeFormatter.append(((byte[]) entry.first), 0,
            ((byte[]) entry.first).length,
            FileMode2.toRaw(fileMode),
            toObjectId((ObjectKey) entry.second));
      }
    } catch (InvalidPathException e) {
      throw new RepoException(e);
    }
    ObjectKey key;
    try (ObjectInserter inserter = getRawRepository().newObjectInserter()) {
      ObjectId id = treeFormatter.insertTo(inserter);
      // The flush comes before reopen() so that the new tree is written out before the repository
      // state is refreshed.
      inserter.flush();
      reopen();
      key = ObjectKeyFactory.of(id);
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
    return key;
  }

  @SneakyThrows
  @Override
  @NotNull
  public ObjectKey createCommit(
      @NotNull ObjectKey tree, @NotNull List parents, @Nullable CommitMeta author,
      @Nullable CommitMeta committer, @NotNull String message) {
    threadGuard.run();
    CommitBuilder b = new CommitBuilder();
    b.setTreeId(toObjectId(tree));
    final List<ObjectId> parentIds = new ArrayList<>();
    for (ObjectKey id : (List<ObjectKey>) parents) {
      parentIds.add(toObjectId(id));
    }
    b.setParentIds(parentIds.toArray(new ObjectId[0]));
    // When author or committer is missing, a single PersonIdent is built from the repository
    // configuration and reused. If both are missing, they get the identical name, email and
    // timestamp.
    PersonIdent ident = null;
    if (author != null) {
      b.setAuthor(author.getIdent());
    } else {
      ident = new PersonIdent(getRawRepository());
      b.setAuthor(ident);
    }
    if (committer != null) {
      b.setCommitter(committer.getIdent());
    } else {
      if (ident == null) {
        ident = new PersonIdent(getRawRepository());
      }
      b.setCommitter(ident);
    }
    b.setMessage(message);
    ObjectInserter inserter;
    try {
      // The inserter is created outside the write try block so the finally clause can always close
      // it, whether insert or flush succeeded or threw.
      inserter = getRawRepository().newObjectInserter();
    } catch (JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
    ObjectId id;
    try {
      id = inserter.insert(b);
      inserter.flush();
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    } finally {
      inserter.close();
    }

    reopen();
    return ObjectKeyFactory.of(id);
  }

  @SneakyThrows
  @Override
  @NotNull
  public List getRefs() {
    threadGuard.run();
    final List<RefInfo> refs = new ArrayList<>();
    // One cache is shared across all refs in this call, so targets that several refs point to are
    // resolved once. The empty prefix lists every ref in the database.
    RefEntryCache refTargets = new RefEntryCache();
    try {
      for (Ref r : getRawRepository().getRefDatabase().getRefsByPrefix("")) {
        refs.add(refTargets.resolve(r));
      }
    } catch (IOException e) {
      throw new LookupException(e);
    }
    return refs;
  }

  @SneakyThrows
  @Override
  public RefInfo getRef(@NotNull String refname) {
    try {
      Ref r = getRawRepository().exactRef(refname);
      if (r != null) {
        // A fresh cache per lookup. A missing ref gives null, not an exception.
        return new RefEntryCache().resolve(r);
      }
      return null;
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new LookupException(e);
    }
  }

  @SneakyThrows
  @Override
  @NotNull
  public final Pair getIndex(boolean symbolic) {
    // Returns a pair (symbolic ref or null, target id). A symbolic HEAD pointing at another ref
    // gives (that ref, its peeled id). A detached HEAD, or a HEAD that resolves to itself, gives
    // (null, id).
    RefInfo src = getRef("HEAD");
    if (src != null) {
      RefInfo trg = src.getTarget();
      if (src.isSymbolic() && !trg.equals(src)) {
        String symbolicRef = trg.getName();
        ObjectKey targetId = peelOrSelf(trg.getObjectId());
        return new Pair(Ref2.of(symbolicRef), targetId);
      } else {
        return new Pair(null, trg.getObjectId());
      }
    }
    // This fallback is reached only when getRef returned null. HEAD is read again from JGit to get
    // the name of its symbolic target. Only this path uses the symbolic flag, and the id is always
    // null here.
    String symbolicRef;
    try {
      Ref r = getRawRepository().exactRef("HEAD");
      symbolicRef = r != null ? r.getTarget().getName() : null;
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new LookupException(e);
    }
    Ref2 symRef = symbolicRef != null ? Ref2.of(symbolicRef) : null;
    return new Pair(symbolic ? symRef : null, null);
  }

  @Override
  @NotNull
  public List getRefLog(String refPath, boolean withTimestamps) {
    // Uses the static reader, so the guard check happens through getRawRepository.
    return readReflog(refPath, getRawRepository(), withTimestamps);
  }

  @Override
  @NotNull
  public GitConfig2 getConfig2() {
    final GitConfig2 result;
    try {
      result = GitConfig2.wrap(getRawRepository().getConfig());
    } catch (RuntimeException e) {
      // JGit config access can fail with unchecked exceptions, and these are rewrapped as
      // ConfigException.
      throw new ConfigException(e);
    }
    return result;
  }

  @SneakyThrows
  @Override
  @Nullable
  public RepoState getWorkingState() {
    RepoState workingState;
    try {
      workingState = RepoState.fromRepositoryState(getRawRepository().getRepositoryState());
      if (workingState == null) {
        // When JGit's repository state has no mapping, the sequencer files under the admin path
        // decide the state, and the result may still be null.
        workingState = FileRepository2.readSequencerOperation(getAdminPath());
      }
    } catch (UncheckedIOException e) {
      throw new RepoException(e);
    }
    return workingState;
  }

  @SneakyThrows
  @Override
  @NotNull
  public List listWorktrees(boolean withHead) {
    final List<Object> worktrees = new ArrayList<>();
    try {
      Repository rawRepo = getRawRepository();
      // Collects the ids from the merge heads, each peeled with peelOrSelf. No merge heads gives
      // an empty list.
      List<ObjectId> pending = rawRepo.readMergeHeads();
      if (pending == null) {
        return worktrees;
      }
      for (ObjectId sha1 : pending) {
        worktrees.add(peelOrSelf(ObjectKeyFactory.of(sha1)));
      }
      if (withHead) {
        final ObjectId origHead = rawRepo.readOrigHead();
        if (origHead != null) {
          // ORIG_HEAD is inserted at index 0, so when present it comes before all merge heads.
          worktrees.add(0, peelOrSelf(ObjectKeyFactory.of(origHead)));
        }
      }
    } catch (NoWorkTreeException e) {
      return Collections.emptyList();
    } catch (InvalidObjectIdException e) {
      LOG.debug(e.getMessage());
      return Collections.emptyList();
    } catch (IOException | JGitIllegalArgumentException e) {
      throw new RepoException(e);
    }
    return worktrees;
  }

  @Nullable
  @Override
  public Path getGitPath(@NotNull String relPath) {
    FileRepository rawRepo = getRawRepository();
    // Resolved with the file system's findHook lookup for relPath. When that lookup finds nothing,
    // the result is null.
    File file = rawRepo.getFS().findHook(rawRepo, relPath);
    return file != null ? FileUtil.toPath(file) : null;
  }

  @Override
  @NotNull
  public DefaultSettings getRepoStatus() {
    return DefaultSettings.INSTANCE;
  }

  @Override
  public void compact() {
  }

  @Override
  public void closeResources() {
    // The guard is checked before anything is closed and released only afterwards, so the release
    // happens on the owning thread.
    threadGuard.run();
    releaseResources();
    threadGuard.release();
  }

  @Override
  public void doInit() {
    threadGuard.run();
    // The current repository is captured before releaseResources, because releaseResources closes
    // it and sets the field to null. The rebuild reuses its work tree (only for non-bare
    // repositories), its git dir and its file system.
    FileRepository repo = Preconditions.checkNotNull(this.repository);
    releaseResources();
    this.repository = buildRepository(!repo.isBare() ? repo.getWorkTree().toPath() : null,
        repo.getDirectory().toPath(),
        ConfigScope2.of(repo.getFS()));
    this.repositoryLocation =
        createLocation(repositoryLocation.getPath(), repo, fsContext);
  }

  @Override
  protected boolean isValid() {
    try {
      // Valid means the objects directory still exists on disk. An illegal-argument failure from
      // JGit counts as invalid.
      return repository.getObjectsDirectory().exists();
    } catch (JGitIllegalArgumentException e) {
      return false;
    }
  }

  @Override
  @NotNull
  protected Repository3 getSnapshot() {
    // The snapshot shares this repository, path and ThreadGuard, but uses the DEFAULT reachability
    // policy. It creates its own reader and walks lazily.
    return new JGitRepository(workDir, repository, ReachabilityPolicy.DEFAULT, fsContext,
        threadGuard, readOnly);
  }

  @Override
  @NotNull
  protected ThreadGuard getOpenTask() {
    return this.threadGuard;
  }

  @Override
  @Nullable
  public GitConfig getCachedValue() throws RepoException {
    try {
      // Config parsing failures, like I/O and argument errors, become RepoException.
      return ConfigLoader.load(getRawRepository());
    } catch (IOException | JGitIllegalArgumentException | ConfigInvalidException e) {
      throw new RepoException(e);
    }
  }

  @Override
  @Nullable
  public Integer getRepositoryVersion() {
    return null;
  }

  @NotNull
  private CommitData parseCommitInfo(
      final ObjectKey commitId, final CommitMessageParser parser) throws IOException {
    RevCommit revCommit = getRevWalk(false).parseCommit(toObjectId(commitId));
    return toCommitInfo(revCommit, parser);
  }

  @NotNull
  private CommitSummary parseCommitSummary(final ObjectKey commitId, boolean parentless)
      throws IOException {
    // The parentless flag picks the depth-first cached walk. It does not change which parents are
    // reported, because every parent id in the commit is listed.
    RevWalk revWalk = getRevWalk(parentless);
    final RevCommit revCommit = revWalk.parseCommit(toObjectId(commitId));
    final List<ObjectKey> parentSha1s = Arrays.stream(revCommit.getParents())
        .map(p -> ObjectKeyFactory.of(p))
        .collect(Collectors.toList());
    ObjectKey hash = ObjectKeyFactory.of(revCommit);
    return new CommitSummary(
        hash, ObjectKeyFactory.of(revCommit.getTree()),
        getCommitTimeSeconds(revCommit), parentSha1s, null);
  }

  @NotNull
  private FileRepository getRawRepository() {
    // Every path into the raw repository runs the guard first. After releaseResources the not-null
    // check fails.
    threadGuard.run();
    return Preconditions.checkNotNull(repository);
  }

  private void releaseResources() {
    // The reader and walks are closed before the repository they read from. Each field is set back
    // to null so the lazy getters can rebuild them.
    if (objectReader != null) {
      objectReader.close();
      objectReader = null;
    }
    if (revWalk != null) {
      revWalk.close();
      revWalk = null;
    }
    if (ancestryRevWalk != null) {
      ancestryRevWalk.close();
      ancestryRevWalk = null;
    }
    Preconditions.checkNotNull(repository).close();
    repository = null;
  }

  private ObjectReader getObjectReader() {
    threadGuard.run();
    // A single reader is created on first use and reused until releaseResources.
    if (objectReader == null) {
      objectReader = getRawRepository().newObjectReader();
    }
    return objectReader;
  }

  final RevWalk getRevWalk(boolean depthFirst) {
    threadGuard.run();
    if (depthFirst) {
      // The cached walk is rebuilt once its size exceeds 1000, for example on the 1001st cached
      // entry. The new walk reuses the shared reader, and the old one is not closed here.
      if (ancestryRevWalk == null || ancestryRevWalk.size() > 1000) {
        ancestryRevWalk = new CachedRevWalk(this, getObjectReader());
      }
      return ancestryRevWalk;
    } else {
      if (revWalk == null || revWalk.size() > 1000) {
        revWalk = new CachedRevWalk(this, getObjectReader());
      }
      return revWalk;
    }
  }

  @NotNull
  private static RepositoryLocation createLocation(
      @NotNull Path workDir, @NotNull FileRepository repository,
      @NotNull ConfigScope2 fsContext) {
    // Bare repositories get a null work tree. The common directory differs from the git directory
    // only for linked worktrees.
    RepositoryLocation location = RepositoryLocation.create(workDir,
        repository.getDirectory().toPath(),
        repository.getCommonDirectory().toPath(),
        repository.isBare() ? null : FileUtil.toPath(repository.getWorkTree()),
        fsContext,
        null);
    return location;
  }

  private static int getCommitTimeSeconds(@NotNull RevCommit revCommit) {
    int commitTime = revCommit.getCommitTime();
    // commit times beyond the signed 32 bit range overflow to negative values
    if (commitTime < 0) {
      LOG.debug("Commit '" + revCommit.name()
          + "' has too large commit time, resetting to maximum value");
      return Integer.MAX_VALUE - 1;
    } else {
      return commitTime;
    }
  }

  private static IdChange parseReflogEntry(
      final byte[] log, int pos, boolean withTimestamps) throws IOException {
    final ObjectId oldId = ObjectId.fromString(log, pos);
    pos += Constants.OBJECT_ID_STRING_LENGTH;
    if (log[pos++] != ' ') {
      throw new IOException(JGitText.get().rawLogMessageDoesNotParseAsLogEntry);
    }
    final ObjectId newId = ObjectId.fromString(log, pos);
    pos += Constants.OBJECT_ID_STRING_LENGTH;
    if (log[pos++] != ' ') {
      throw new IOException(JGitText.get().rawLogMessageDoesNotParseAsLogEntry);
    }
    // The timestamp is parsed from the identity only when requested, in epoch milliseconds.
    // Otherwise it is -1.
    final long timestamp = withTimestamps
        ? RawParseUtils.parsePersonIdentOnly(log, pos).getWhenAsInstant().toEpochMilli()
        : -1L;
    // next returns the position just after the tab, which is where the message starts. A line with
    // no tab before the end of the buffer gets an empty message.
    int eol = RawParseUtils.next(log, pos, '\t');
    final String msg;
    if (eol >= log.length) {
      msg = "";
    } else {
      final int lf = RawParseUtils.nextLF(log, eol);
      if (lf > eol) {
        msg = RawParseUtils.decode(log, eol, lf - 1);
      } else {
        msg = "";
      }
    }
    // The new id comes first in IdChange, the reverse of the order in the file.
    return new IdChange(ObjectKeyFactory.of(newId), ObjectKeyFactory.of(oldId), msg,
        timestamp);
  }

  private static RevCommit[] getUniqueParents(RevCommit commit) {
    final RevCommit[] parents = commit.getParents();
    if (parents == null) {
      return parents;
    }
    // Fast paths: no parents, a single parent, or two distinct parents are returned as-is. Only
    // longer lists, or a pair of equal parents, go through dedupParents.
    if (parents.length <= 1) {
      return parents;
    }
    if (parents.length == 2 && !AnyObjectId.isEqual(parents[0], parents[1])) {
      return parents;
    }
    return (RevCommit[]) dedupParents(commit, parents).toArray(new RevCommit[0]);
  }

  @NotNull
  private static List dedupParents(RevCommit commit, RevCommit[] parents) {
    // Keeps the first occurrence of each parent in its original order and logs each duplicate it
    // skips. The quadratic scan is fine for the small parent lists of commits.
    List uniqueParents = new RevCommitList();
    outer:
    for (final RevCommit p : parents) {
      for (final Iterator<RevCommit> it = uniqueParents.iterator(); it.hasNext(); ) {
        if (AnyObjectId.isEqual(p, it.next())) {
          LOG.debug(
              "Skipping duplicate parents " + p.name() + " for commit " + commit.name());
          continue outer;
        }
      }
      uniqueParents.add(p);
    }
    return uniqueParents;
  }

  private static Pair parseCommitMessage(
      @NotNull String messageWithMetaData, @NotNull CommitMessageParser fallbackParser) {
    // The parser splits the full text into (summary, body), and only the summary is
    // length-checked.
    Pair result = fallbackParser.parseCommitMessageAndMetaData(messageWithMetaData);
    String summary = (String) result.first;
    String message = (String) result.second;

    String messageAndSummary = summary;
    int overflow = messageAndSummary.length() - maxCommitMessageLength;
    // A too-long summary is cut so that it, together with the 14-character marker, has exactly
    // maxCommitMessageLength characters. With the default 65536 and a summary of 70000 characters,
    // the first 65522 are kept and "...<truncated>" is appended.
    if (overflow > 0) {
      final String TRUNCATED = "...<truncated>";
      messageAndSummary =
          messageAndSummary.substring(0, maxCommitMessageLength - TRUNCATED.length())
              + TRUNCATED;
      result = new Pair(messageAndSummary, message);
    }
    return result;
  }

}
