/*
 * Builds a lookup view of the repository index and answers path, object and conflict queries on
 * it. Each index entry is first read into a StatusTree node, and the HEAD commit's tree is then
 * walked against those nodes. The public load methods and ensureFull all funnel into walk. A
 * snapshot records the head commit, index checksum and index modification time it saw, and
 * isUpToDate compares these with the current repository to decide whether a rebuild is needed.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of the repository index.
 */
public class IndexSnapshot
{
  private static final Logger LOG = LoggerFactory.getLogger("norterex.index");

  public static IndexSnapshot load(@org.jetbrains.annotations.NotNull Repository3 repository, @org.jetbrains.annotations.NotNull CancelMonitor monitor) {
    return load(repository, monitor, null);
  }

  /**
   * The work tree path is used only to label the log messages. HEAD is read here and passed on as
   * the commit whose tree the index is compared against.
   */
  public static IndexSnapshot load(@org.jetbrains.annotations.NotNull Repository3 repository, @org.jetbrains.annotations.NotNull CancelMonitor monitor, @Nullable IndexState state) {
    final Path indexFile = repository.requireWorkTreeDir();

    final long tm = System.currentTimeMillis();
    LOG.debug("Starting index walk for " + indexFile);

    final ObjectKey headIdKey = repository.getHead();
    final IndexSnapshot indexSnapshot = load(repository, headIdKey, monitor, state);

    LOG.debug("Index walk for " + indexFile + " finished (" + (System.currentTimeMillis() - tm) + "ms)");
    return indexSnapshot;
  }

  /**
   * Always walks with entriesOnly false, so the resulting snapshot's complete flag is false and a
   * later ensureFull will re-walk.
   */
  public static IndexSnapshot load(@org.jetbrains.annotations.NotNull Repository3 repository, @Nullable ObjectKey headId, @org.jetbrains.annotations.NotNull CancelMonitor monitor,
                                   @Nullable IndexState state) {
    return walk(repository, headId, false, monitor, state);
  }

  /**
   * Returns the same instance when it was built with entriesOnly true. Otherwise it re-walks for
   * the same headId with entriesOnly true and no IndexState, so no path store from an earlier
   * state is reused.
   */
  public static IndexSnapshot ensureFull(@org.jetbrains.annotations.NotNull IndexSnapshot indexSnapshot, @org.jetbrains.annotations.NotNull Repository3 repository, @org.jetbrains.annotations.NotNull CancelMonitor monitor) {
    if (indexSnapshot.complete) {
      return indexSnapshot;
    }

    LOG.info("Ensuring full index for '"  + repository.getDirectory() + "'");

    final ObjectKey headId = indexSnapshot.headId;
    return walk(repository, headId, true, monitor, null);
  }

  /**
   * The checks run in order. A changed head commit means stale. A readable index checksum then
   * decides on its own. Only when the checksum is null does the modification time decide, and with
   * neither available the result is false. For example, with the same head, a null checksum and an
   * equal timestamp, the result is true.
   */
  public static boolean isUpToDate(@org.jetbrains.annotations.NotNull IndexSnapshot indexSnapshot, @org.jetbrains.annotations.NotNull Repository3 repository) {
    final Path indexFile = repository.getIndexFile();

    final ObjectKey fileHash = IndexFileReader.readChecksum(indexFile);
    ObjectKey repoHead = repository.getHeadCommit();
    if (!Objects.equals(repoHead, indexSnapshot.repoId)) {
      return false;
    }

    if (fileHash != null) {
      return Objects.equals(fileHash, indexSnapshot.indexHash);
    }

    LOG.warn("Index '" + indexFile + "' has null hash, resorting to timestamp.");
    Long fileTime = getModifiedTime(indexFile);
    if (fileTime != null) {
      return Objects.equals(fileTime, indexSnapshot.fileTime);
    }

    LOG.warn("Index '" + indexFile + "' has null time.");
    return false;
  }


  /**
   * Maps the stage bits 2, 4 and 8 (stages 1, 2 and 3) to a conflict kind; bit 1 is ignored. For
   * example, mask 10 sets stage 1 and stage 3, which gives DELETED_BY_US. A mask with none of the
   * three bits gives null.
   */
  @Nullable
  public static ConflictKind getConflictInfo(@org.jetbrains.annotations.NotNull IndexEntry entry) {
    // An entry without an index id is treated as having no stages at all, so it never reports a
    // conflict kind.
    int rawStages = entry.getIndexId() != null ? entry.getStageMask() : 0;
    final boolean stage1 = (rawStages & (2)) > 0;
    final boolean stage2 = (rawStages & (4)) > 0;
    final boolean stage3 = (rawStages & (8)) > 0;

    if (stage1) {
      if (stage2) {
        if (stage3) {
          return ConflictKind.BOTH_MODIFIED;
        } else {
          return ConflictKind.DELETED_BY_THEM;
        }
      } else {
        if (stage3) {
          return ConflictKind.DELETED_BY_US;
        } else {
          return ConflictKind.BOTH_DELETED;
        }
      }
    } else {
      if (stage2) {
        if (stage3) {
          return ConflictKind.BOTH_ADDED;
        } else {
          return ConflictKind.ADDED_BY_US;
        }
      } else {
        if (stage3) {
          return ConflictKind.ADDED_BY_THEM;
        } else {
          return null;
        }
      }
    }
  }


  /**
   * Holds one node per index path plus nodes added by the HEAD tree walk; it is frozen before the
   * snapshot is constructed.
   */
  private final StatusTree entries;
  private final IndexState state;
  @Nullable
  private final ObjectKey headId;
  /**
   * The head commit read after the walk finishes; isUpToDate compares it with the repository's
   * current head commit.
   */
  @Nullable
  private final ObjectKey repoId;
  /**
   * The checksum returned by IndexFileReader.read while parsing the index; isUpToDate compares it
   * with the checksum read from the index file.
   */
  @Nullable
  private final ObjectKey indexHash;
  /**
   * The index file's modification time in milliseconds, read before parsing. It is null when the
   * time cannot be read.
   */
  @Nullable
  private final Long fileTime;
  /**
   * This is true only when walk ran with entriesOnly true, which among the shown callers happens
   * only through ensureFull.
   */
  private final boolean complete;


  private IndexSnapshot(@org.jetbrains.annotations.NotNull StatusTree entries, @org.jetbrains.annotations.NotNull IndexState state, @Nullable ObjectKey headId, @Nullable ObjectKey repoId, @Nullable ObjectKey indexHash,
                        @Nullable Long fileTime, boolean complete) {
    this.entries = entries;
    this.state = state;
    this.headId = headId;
    this.repoId = repoId;
    this.indexHash = indexHash;
    this.fileTime = fileTime;
    this.complete = complete;
  }

  @org.jetbrains.annotations.NotNull
  public StatusTree getEntries() {
    return this.entries;
  }

  @Nullable
  public ObjectKey getHeadId() {
    return this.headId;
  }

  @org.jetbrains.annotations.NotNull
  public IndexState getState() {
    return this.state;
  }

  public boolean hasEntry(@org.jetbrains.annotations.NotNull FilePathSpec name, @Nullable ConflictStage stage) {
    return findObject(name, stage) != null;
  }

  /**
   * Resolves the path in the tree and returns its entry, or null when the index has no entry
   * there.
   */
  @Nullable
  public IndexEntry getRawEntry(@org.jetbrains.annotations.NotNull FilePathSpec path) {
    final PathStatus status = new PathStatus();

    entries.resolve(path, false, status);

    return status.getEntry(true);
  }

  /**
   * Returns null when the path has no entry, when the entry lacks the requested stage, or when
   * that stage is missing a mode or an object id.
   */
  @Nullable
  public ObjectRef findObject(@org.jetbrains.annotations.NotNull FilePathSpec path, @Nullable ConflictStage conflictStage) {
    final PathStatus status = new PathStatus();

    entries.resolve(path, false, status);

    IndexEntry indexEntry = getRawEntry(path);
    if (indexEntry == null) {
      return null;
    }

    IndexStage indexStage = indexEntry.getStageEntry(conflictStage);
    if (indexStage == null) {
      // no such stage
      return null;
    }

    FileMode2 mode2 = indexStage.getFileMode();
    ObjectKey hash = indexStage.getObjectId();
    if (mode2 == null || hash == null) {
      return null;
    }

    return new ObjectRef(mode2, hash);
  }

  /**
   * Unlike findObject, this reads the entry's own index id and mode and ignores conflict stages.
   */
  @Nullable
  public ObjectRef getObject(@org.jetbrains.annotations.NotNull FilePathSpec path) {
    final PathStatus status = new PathStatus();

    entries.resolve(path, false, status);

    IndexEntry indexEntry = status.getEntry(true);
    if (indexEntry == null) {
      return null;
    }

    ObjectKey hash = indexEntry.getIndexId();
    FileMode2 mode2 = indexEntry.getFileMode();
    if (hash == null || mode2 == null) {
      return null;
    }

    return new ObjectRef(mode2, hash);
  }


  /**
   * Looks only at the entry for this exact path, not at entries below it.
   */
  public boolean hasConflict(@org.jetbrains.annotations.NotNull FilePathSpec path) {
    final PathStatus status = new PathStatus();

    entries.resolve(path, false, status);

    IndexEntry indexEntry = status.getEntry(true);
    if (indexEntry != null) {
      if (isConflictEntry(indexEntry)) {
        return true;
      }
    }

    return false;
  }

  public boolean hasConflicts() {
    // ParseState acts as a mutable flag the lambda can set. The walk visits every node even after
    // a conflict is found.
    final ParseState hasConflicts = new ParseState(false);
    entries.walk((node, parent) -> {
      if (isConflictEntry(node)) {
        hasConflicts.set(true);
      }
    }, false);
    return hasConflicts.get();
  }


  public void forEachEntry(Consumer consumer) {
    entries.walk((node, parent) -> consumer.accept(node), false);
  }


  /**
   * Returns null on IOException, so isUpToDate can fall through to its final false and walk can
   * store a null time.
   */
  @Nullable
  private static Long getModifiedTime(@org.jetbrains.annotations.NotNull Path file) {
    try {
      return Files.getLastModifiedTime(file).toMillis();
    } catch (IOException e) {
      return null;
    }
  }


  @SneakyThrows
  private static IndexSnapshot walk(@org.jetbrains.annotations.NotNull Repository3 repository, @Nullable ObjectKey headId, boolean entriesOnly,
                                    @org.jetbrains.annotations.NotNull CancelMonitor monitor, @Nullable IndexState state) {
    final ObjectKey headTreeId;
    // With a null headId there is no HEAD tree to compare, and the tree walk further down is
    // skipped.
    if (headId != null) {
      CommitSummary headSummary = repository.findObjectInfo(headId);
      if (headSummary != null) {
        headTreeId = headSummary.getTreeId();
      }
      else {
        // A headId that resolves to no commit aborts the walk before the index is read.
        throw new RepoException("HEAD points to invalid commit '" + headId + "'.");
      }
    } else {
      headTreeId = null;
    }

    final Path indexFile = repository.getIndexFile();
    // The modification time is taken before parsing, so a concurrent write after this point leaves
    // a time that isUpToDate will see as changed.
    final Long fileTime = getModifiedTime(indexFile);


    final StatusTree entries = new StatusTree();

    final IndexStateBuilder stateBuilder = new IndexStateBuilder(headId);

    final PathStore indexStore = state != null ? state.getPathStore() : null;

    // Reuses the path store from the given state when there is one; otherwise a new
    // CommitCollector creates the paths.
    final PathFactory cachePathFactory;
    if (indexStore != null) {
      cachePathFactory = indexStore;
    }
    else {
      cachePathFactory = new CommitCollector();
    }

    final ObjectKey indexHash = IndexFileReader.read(indexFile, (segments, segmentCount, hash, extended, stage, skipWorktree, assumeValid, fileValid, mode, ftimeSec, fsizeBytes, ftimeNanos, fsizeNanos) -> {
      // Cancellation is checked once per index entry, so a large index can be interrupted
      // mid-read.
      monitor.checkCancelled();

      int pathLength = segments.length;

      // Entries with TREE mode describe sparse directories, not files.
      boolean flag_directory = (mode == FileMode2.TREE);
      if (flag_directory) {
        // An empty directory path stands for the root, which is marked sparse and creates no node.
        if (pathLength == 0) {
          Preconditions.checkNotNull(entries.findNode(FilePathSpec.ROOT)).markSparse();
          return true;
        }
        // Directory paths must end in a slash. For example, the 8 bytes of "dir/sub/" keep a
        // length of 7, so the path becomes "dir/sub".
        Preconditions.check(segments[pathLength - 1] == '/');
        // strip the trailing slash from the path bytes
        pathLength--;
      }

      final FilePathSpec path = cachePathFactory.create(segments, pathLength);
      final FilePathSpec name = path.getParent();
      // A parsed path with no parent cannot be placed under the root, so the index is reported as
      // corrupt.
      if (name == null) {
        throw new CorruptIndexException("Corrupt index file",
                "The index file at '"
                        + indexFile.toString()
                        + "' seems to be corrupt.\n\n"
                        + "Please try to invoke 'git status' and see which error is reported there. "
                        + "If 'git status' works fine, please let us know at support@vendor.example.");
      }

      final RefNode node = entries.createNode(path, name, path.getName());
      final int conflictStageNumber = stage.getMask();
      // Each stage bit may appear once per path; a second entry with the same path and stage is
      // reported as a duplicate.
      if ((node.getStageMask() & conflictStageNumber) != 0) {
        throwDuplicate(indexFile, node.getPath(), segments);
      }
      // Every accepted entry, sparse directories included, is recorded in the state being built
      // before the node is updated.
      stateBuilder.add(path, segmentCount, hash, extended, stage, skipWorktree, assumeValid, fileValid, mode, ftimeSec, fsizeBytes, ftimeNanos, fsizeNanos);
      if (flag_directory) {
        node.markSparse();
      } else {
        node.setStage(stage, hash, mode, skipWorktree, assumeValid, fsizeBytes, ftimeSec, segmentCount);
        // Every file entry starts as intentToAdd or added. The HEAD tree walk below then sees each
        // file's entry with this initial status.
        node.setStatus(fileValid ? IndexStatus.intentToAdd : IndexStatus.added);
      }
      return true;
    }, false);

    // The index store is finished only after every index entry has gone through it.
    if (indexStore != null) {
      indexStore.finish();
    }

    final PathStore stateStore = state != null ? state.getPathStore() : null;

    final PathFactory pathFactory;
    if (stateStore != null) {
      pathFactory = stateStore;
    }
    else {
      pathFactory = new CommitCollector();
    }

    // compare the index entries against the HEAD tree
    if (headTreeId != null) {
      // IndexUpdateVisitor receives entriesOnly, which is the value later stored as the snapshot's
      // complete flag.
      repository.openObject(headTreeId).walk(
              new IndexUpdateVisitor(monitor, entries, entriesOnly),
              pathFactory);
    }

    entries.freeze(false);

    if (stateStore != null) {
      stateStore.finish();
    }


    // a sparse parent may only contain sparse children
    entries.walk((node, parent) -> Preconditions.check(node.isSparse() || parent == null || !parent.isSparse()), true);


    final IndexState stateProfile = stateBuilder.build();

    // The head commit is read only now, after the walk, and becomes repoId for later isUpToDate
    // checks.
    return new IndexSnapshot(entries, stateProfile, headId, repository.getHeadCommit(), indexHash, fileTime, entriesOnly);
  }


  /**
   * An entry is in conflict when it has no MERGED stage but has at least one of BASE, OURS or
   * THEIRS. For example, OURS and THEIRS together without MERGED is a conflict.
   */
  private static boolean isConflictEntry(@org.jetbrains.annotations.NotNull IndexEntry indexEntry) {
    int stages = indexEntry.getStageMask();
    final boolean isMerged = ConflictStage.isSet(stages, ConflictStage.MERGED);
    return !isMerged && (ConflictStage.isSet(stages, ConflictStage.BASE)
            || ConflictStage.isSet(stages, ConflictStage.OURS)
            || ConflictStage.isSet(stages, ConflictStage.THEIRS));
  }


  /**
   * Always throws. The message names the path and appends a dump of the raw path bytes, so paths
   * that differ only in byte encoding can be told apart.
   */
  private static void throwDuplicate(Path indexFile, FilePathSpec path, byte[] segments) throws IOException, RepoException {
    StringBuilder buf = new StringBuilder();
    buf.append("The Index file ") //
        .append(indexFile) //
        .append(" contains multiple entries for file '") //
        .append(path.getPath()) //
        .append("'.");
    buf.append("\n\n");
    buf.append("Refer to the [https://docs.vendor.example/howtos"
        + "?source=app&page=trouble-shooting.index-with-filename-in-different-encodings "
        + "NorteRex HowTos] for details on how to resolve this problem.");
    buf.append("\n\n");
    buf.append("Raw bytes: ").append(DumpUtil.dump(new ByteArrayInputStream(segments), new StringBuilder()));
    throw new RepoException("The Index contains the same file twice, but with different encoding.", buf.toString());
  }

}
