/*
 * Decides, for each pair of an index entry and its working tree entry, whether the file changed
 * and how. getModification first asks compareEntries for a cheap bit mask built from stat data,
 * which only falls back to hashing content for racy entries. A nonzero mask, or forced comparison,
 * leads to content hashing through checkContent. The resulting flags are folded into a
 * Modification by buildModification and buildResult. Instances come from open, which also calls
 * setup, or from openIfExists, which does not, and setup must run before getModification. Entries
 * found stat-dirty but content-clean set the shared statSnapshot flag that isStatsOutdated reads.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compares index entries with working tree entries.
 * Stat comparison result bits: 1 = mtime changed, 2 = ctime changed,
 * 8 = mode changed, 0x20 = data changed, 0x40 = type changed.
 */
public class StatusScanner {
  private static final Logger log = LoggerFactory.getLogger("norterex.status.index");

  /**
   * The refresh.forceContentComparison key wins, and the statusscanner.force-content-comparison
   * key is read only as its default; with both missing the value is false. When true, an all-zero
   * stat mask no longer ends getModification early.
   */
  private final static boolean forceContentComparison =
    Config.getBoolean("refresh.forceContentComparison",
      Config.getBoolean(
        "statusscanner.force-content-comparison",
        false));

  static {
    if (forceContentComparison) {
      log.warn("Content comparison is forced!");
    }
  }

  /**
   * Read once at class load; compareStat uses it to decide whether a zero ctime stored in the
   * index is still compared.
   */
  private final static boolean ctimeSupported = PlatformFlags.isCtimeSupported();

  /**
   * When false, compareEntries reports assume-valid entries as unchanged without looking at the
   * disk.
   */
  static final boolean checkAssumeUnchanged = new AssumeUnchangedOption().getValue();

  /**
   * An empty setting becomes null, which turns tracing off in isTraced; otherwise it names the
   * single path whose checks are logged at info level.
   */
  private final static String traceTarget =
    Strings.nullIfEmpty(Config.getString("statusscanner.trace", ""));
  /**
   * Takes effect only for the traced path, where it also dumps the index blob's converted content
   * in getModification.
   */
  private final static boolean dumpTrace =
    Config.getBoolean("statusscanner.trace.dump", true);

  /**
   * Not final because reloadIndex swaps in a fully loaded snapshot.
   */
  private IndexSnapshot indexHolder;
  /**
   * Index file mtime in nanoseconds. It is 0 from open when the path is not a regular file, and -1
   * from openIfExists when the file doesn't exist; isRacy treats only 0 as having no index time.
   */
  private final long indexFileTime;
  private final ObjectKey indexId;
  private final ConfigScope2 repoContext;
  /**
   * Granularity used for every timestamp comparison; truncateTime throws for any other value,
   * including null.
   */
  @NotNull
  private final TimestampPrecision timestampPrecision;

  /**
   * The fields from here down to trustCTime are filled only by setup; before it runs, eolConverter
   * and workTreePath are null.
   */
  private boolean verboseMode;
  private boolean inspectEol;
  Repository3 repository;
  private EolConverter eolConverter;
  private Path workTreePath;

  private boolean gitCompatibleMode;
  private boolean fileModeSupported;
  private boolean symlinksSupported;
  private boolean trustCTime;

  /**
   * Reused by every getEntry call instead of a fresh PathStatus per lookup.
   */
  private final PathStatus modifiedEntries = new PathStatus();
  /**
   * Holds the stats-outdated flag. Code here only ever sets it to true, when stat data differed or
   * was racy while the content still matched.
   */
  private final ParseState statSnapshot = new ParseState();

  /**
   * @return last modification time of the regular file at path, in nanoseconds, or 0
   */
  public static long lastModifiedNanos(Path path)
    throws
    RepoException {
    try {
      // Directories, missing paths and other non-regular files give 0, which isRacy reads as
      // having no index time.
      return Files.isRegularFile(path)
             ? Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS)
             : 0;
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  /**
   * Reads the index file time, then runs setup with verbose off, Git-compatible mode on and EOL
   * inspection off, so the scanner is ready for getModification.
   */
  public static StatusScanner open(
    IndexSnapshot indexSnapshot,
    Repository3 repository,
    ConfigScope2 repoContext,
    TimestampPrecision timestampPrecision)
    throws
    RepoException {
    long indexFileTime =
      lastModifiedNanos(Preconditions.checkNotNull(repository.getIndexFile()));
    StatusScanner scanner = new StatusScanner(
      indexSnapshot,
      indexFileTime,
      indexSnapshot.getHeadId(),
      repoContext,
      timestampPrecision);
    scanner.setup(
      false,
      true,
      false,
      repository);

    return scanner;
  }

  /**
   * Unlike open, leaves setup to the caller. It records -1 rather than 0 when the index file is
   * absent, and an IOException from reading the time becomes a RepoException.
   */
  public static StatusScanner openIfExists(
    IndexSnapshot indexSnapshot,
    Repository3 repository,
    ConfigScope2 repoContext,
    TimestampPrecision timestampPrecision)
    throws
    RepoException {
    try {
      Path indexFile = Preconditions.checkNotNull(repository.getIndexFile());
      long indexFileTime;
      if (Files.exists(indexFile)) {
        indexFileTime =
          Files.getLastModifiedTime(indexFile)
            .to(TimeUnit.NANOSECONDS);
      } else {
        indexFileTime = -1;
      }

      ObjectKey indexId = indexSnapshot.getHeadId();

      return new StatusScanner(
        indexSnapshot,
        indexFileTime,
        indexId,
        repoContext,
        timestampPrecision);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  /**
   * Maps an entry to a status without touching the disk. A conflict wins over the index status,
   * and the stage counts only when an index id exists. With neither an index id nor a theirs id
   * and no matching status, the result is null; otherwise it is UNCHANGED.
   */
  @Nullable
  public static FileStatus getModificationType(
    @NotNull IndexEntry indexEntry)
  {
    final ObjectKey indexId = indexEntry.getIndexId();
    int conflictStage = indexId != null
                        ? indexEntry.getStage()
                        : 0;
    IndexStatus indexStatus = indexEntry.getStatus();

    if (conflictStage > 0) {
      return FileStatus.CONFLICTED;
    } else if (indexStatus == IndexStatus.modified) {
      return FileStatus.MODIFIED;
    } else if (indexStatus == IndexStatus.added) {
      return FileStatus.ADDED;
    } else if (indexStatus == IndexStatus.intentToAdd) {
      return FileStatus.INTENT_TO_ADD;
    } else if (indexStatus == IndexStatus.removed) {
      return FileStatus.REMOVED;
    } else if (indexId == null
               && indexEntry.getTheirsObjectId() == null) {
      return null;
    } else {
      return FileStatus.UNCHANGED;
    }
  }

  /**
   * Opens the repository at projectPath and tells whether its HEAD equals indexId. A missing HEAD,
   * or any RepoException while opening or reading, gives false. compareStat and
   * isConflictSideChanged use it for gitlink entries whose working tree side is a directory.
   */
  public static boolean isIndexIdMatching(
    Path projectPath,
    ObjectKey indexId,
    ConfigScope2 configScope)
  {
    try (Repository3 repo = Repository3.open2(projectPath,
      null,
      configScope)) {
      ObjectKey headId = repo.getHead();
      return headId != null && Objects.equals(headId, indexId);
    } catch (RepoException e) {
      return false;
    }
  }

  /**
   * An entry is racy when the index file was written no later than the entry's mtime at the given
   * precision, since a later edit in the same time slot could leave its stat data unchanged. With
   * seconds precision, an index time of 10.4 s and an entry mtime of 10.9 s both truncate to 10,
   * so the entry is racy. Gitlinks and an index time of 0 are never racy.
   */
  public static boolean isRacy(
    IndexEntry entry,
    long indexFileTime,
    TimestampPrecision timestampPrecision)

  {
    return entry.getFileMode() != FileMode2.GITLINK
           && indexFileTime != 0
           && (truncateTime(indexFileTime, timestampPrecision) <=
               truncateTime(entry.getModifiedNanos(), timestampPrecision));
  }

  /**
   * Only stores the values; setup must still be called before getModification.
   */
  private StatusScanner(
    IndexSnapshot indexHolder,
    long indexFileTime,
    @Nullable ObjectKey indexId,
    ConfigScope2 repoContext,
    @NotNull TimestampPrecision timestampPrecision) {
    this.indexHolder = indexHolder;
    this.indexFileTime = indexFileTime;
    this.indexId = indexId;
    this.repoContext = repoContext;
    this.timestampPrecision = timestampPrecision;
  }

  @NotNull
  public IndexSnapshot getIndex() {
    return this.indexHolder;
  }

  @Nullable
  public ObjectKey getIndexId() {
    return indexId;
  }

  /**
   * Rejects bare repositories through checkState. It reads core.filemode, core.symlinks and
   * core.trustCTime, each defaulting to true, and builds the EOL converter from the autocrlf
   * setting.
   */
  public void setup(
    boolean verbose,
    boolean gitCompatibleMode,
    boolean inspectEol,
    Repository3 repository)

  {
    Preconditions.checkState(!repository.isBare2());

    this.verboseMode = verbose;
    this.repository = repository;
    this.workTreePath = Preconditions.checkNotNull(repository.requireWorkTreeDir());
    this.fileModeSupported = GitConfigUtil.getBoolean(repository, "core", "filemode", true);
    this.symlinksSupported = GitConfigUtil.getBoolean(repository, "core", "symlinks", true);
    this.trustCTime = GitConfigUtil.getBoolean(repository, "core", "trustCTime", true);
    this.eolConverter = new EolConverter(repository, GitConfigUtil.getAutoCrlf(repository));
    this.gitCompatibleMode = gitCompatibleMode;
    this.inspectEol = inspectEol;
  }

  /**
   * Walks the current snapshot's entry tree with the visitor, so after reloadIndex the walk sees
   * the reloaded entries.
   */
  public void addEntry(NodeVisitor visitor) {
    indexHolder.getEntries().walk(visitor, false);
  }

  /**
   * Returns null when the entry has no index id, or when the stat mask is zero and content
   * comparison isn't forced, unless the entry is conflicted. Otherwise it combines the stat mask,
   * content hashes and conflict-side checks into a Modification. Any IOException becomes a
   * RepoException.
   */
  @Nullable
  public Modification getModification(
    @NotNull final IndexEntry indexEntry,
    @NotNull final WorkingTreeEntry workingTreeEntry,
    final CancellationCheck2 cancellationCheck)
    throws
    RepoException {
    FilePathSpec trace = indexEntry.getPath();
    boolean traceEnabled = isTraced(trace);
    if (traceEnabled) {
      log.info(trace
            + ": get modifications ("
            + "autocrlf="
            + eolConverter.getAutoCrlf()
            + ";inspectEol="
            + inspectEol
            + ";gitCompatibleMode="
            + gitCompatibleMode
            + ";fileModeSupported="
            + fileModeSupported
            + ";symlinksSupported="
            + symlinksSupported
            + ";trustCTime="
            + trustCTime
            + ")");

      if (inspectEol) {
        log.info(trace + ": inspectEol is set!");
      }
      if (!gitCompatibleMode) {
        log.info(trace + ": !gitCompatibleMode is set!");
      }
    }

    try {
      final ObjectKey indexId = indexEntry.getIndexId();
      if (indexId == null) {
        if (traceEnabled) {
          log.info(indexEntry.getPath() + ": indexId=null");
        }
        return null;
      }

      // Any stage above the merged stage number marks a conflict entry.
      final boolean conflicted =
        indexEntry.getStage() > ConflictStage.MERGED.getNumber();

      final boolean conflictedOur;
      final boolean conflictedTheir;

      // Each side flag is true when the working tree content equals that side's blob, as
      // isConflictSideChanged reports it.
      if (conflicted) {
        if (traceEnabled) {
          log.info(trace + ": conflicted, checking for contents");
        }

        conflictedOur = isConflictSideChanged(
          workTreePath,
          indexEntry,
          ConflictStage.OURS,
          workingTreeEntry,
          eolConverter,
          trace,
          cancellationCheck,
          repoContext);
        conflictedTheir = isConflictSideChanged(
          workTreePath,
          indexEntry,
          ConflictStage.THEIRS,
          workingTreeEntry,
          eolConverter,
          trace,
          cancellationCheck,
          repoContext);
      } else {
        conflictedOur = false;
        conflictedTheir = false;
      }

      int compareResult = compareEntries(indexEntry,
        workingTreeEntry,
        fileModeSupported,
        symlinksSupported,
        trustCTime,
        indexFileTime,
        eolConverter,
        cancellationCheck,
        workTreePath,
        repoContext,
        timestampPrecision,
        statSnapshot);
      // A zero mask means stat data matched and any racy check found equal content, so no hashing
      // is needed. A conflicted entry still gets a result, so that the side flags are carried.
      if (compareResult == 0 && !forceContentComparison) {
        if (traceEnabled) {
          log.info(trace + ": unchanged");
        }

        if (conflicted) {
          return Modification.create(
            true,
            false,
            false,
            false,
            false,
            false,
            conflictedOur,
            conflictedTheir,
            false);
        }

        return null;
      }

      // Computed only for modified entries that carry a theirs object id; it holds when the
      // working tree matches that object in both mode and content. Because && short-circuits,
      // classifyChange reads no file in other cases.
      final boolean equalHead =
        indexEntry.getTheirsObjectId() != null
        && indexEntry.getStatus() == IndexStatus.modified
        && classifyChange(
          indexEntry,
          workingTreeEntry,
          fileModeSupported,
          symlinksSupported,
          eolConverter,
          trace,
          cancellationCheck)
           == ContentChange.FALSE;
      if (traceEnabled) {
        log.info(indexEntry.getPath() + ": equalHead=" + equalHead);
      }

      boolean dataChanged = (compareResult & 0x20)
                            != 0;
      boolean modeChanged =
        (compareResult & 8) != 0;
      boolean typeChanged =
        (compareResult & 0x40) != 0;

      if (traceEnabled) {
        log.info(trace + ": dataChanged=" + dataChanged);
        log.info(trace + ": modeChanged=" + modeChanged);
        log.info(trace + ": typeChanged=" + typeChanged);
      }

      // A type change is reported at once, with content and file type marked modified and no
      // content hashing.
      if (typeChanged) {
        return buildResult(
          ContentChange.TRUE,
          true,
          false,
          modeChanged,
          true,
          equalHead,
          conflictedOur,
          conflictedTheir,
          trace);
      }

      // For a gitlink the data bit comes from comparing the submodule HEAD, so no file is hashed
      // and the change is reported directly.
      if (dataChanged
          && indexEntry.getFileMode() == FileMode2.GITLINK) {
        if (traceEnabled) {
          log.info(trace + ": dataChanged, GITLINK");
        }

        return buildResult(
          ContentChange.TRUE,
          true,
          false,
          false,
          false,
          equalHead,
          conflictedOur,
          conflictedTheir,
          trace);
      }

      // In Git-compatible mode, a stat-level data change on a non-empty index entry is reported as
      // modified even if the hashes below match. For example, size 12 in the index against 14 on
      // disk still yields TRUE, unless the content proves inaccessible.
      final boolean modifiedForced =
        dataChanged && indexEntry.getSize() != 0 && gitCompatibleMode;

      // Hashes the working tree content and compares it with the index blob id; INACCESSIBLE means
      // the failure was rooted in an IOException.
      ContentChange modification = checkContent(
        workingTreeEntry,
        indexId,
        eolConverter,
        workingTreeEntry.getFileKind(),
        trace,
        cancellationCheck);

      final boolean regularFile =
        isRegularFile(Preconditions.checkNotNull(indexEntry.getFileMode()));

      // Only an explicit FALSE text attribute counts as binary; any other Tristate value is
      // treated as text.
      boolean binary =
        Tristate.FALSE.equals(workingTreeEntry.getAttributes().getText());

      // Widens the stat mask's mode bit with the same mode rules that classifyChange uses.
      final boolean modeModified = modeChanged || isFileModeChanged(
        workingTreeEntry,
        indexEntry.getFileMode(),
        fileModeSupported,
        symlinksSupported);

      if (traceEnabled) {
        log.info(trace + ": modifiedForced=" + modifiedForced);
        log.info(trace + ": modification=" + modification);
        log.info(trace + ": regularFile=" + regularFile);
        log.info(trace + ": binary=" + binary);
        log.info(trace + ": modeModified=" + modeModified);
      }

      // Equal content after a stat mismatch means the stat data is stale, so the shared flag is
      // set. Non-regular entries also take this branch, which skips the trace dump.
      if (modification == ContentChange.FALSE
          || !regularFile) {
        if (modification == ContentChange.FALSE) {
          statSnapshot.set(true);

          if (traceEnabled) {
            log.info(trace + ": statInformationOutdated");
          }
        }

        if (modifiedForced
            && modification != ContentChange.INACCESSIBLE) {
          modification = ContentChange.TRUE;
        }

        if (traceEnabled) {
          log.info(trace + ": modification=" + modification);
        }
      } else {
        // The dump reads the whole blob into memory and converts it with a check that never
        // cancels, so it runs only when tracing and dumping are both on.
        if (traceEnabled && dumpTrace) {
          Repository3.readObjectContent(
            repository,
            indexId,
            StreamTask.of((StreamTask) in -> {
              final byte[] data = StreamUtil.readAllBytes(in);

              ByteArrayOutputStream captured =
                new ByteArrayOutputStream();
              eolConverter.convertStream(
                new ByteArrayInputStream(data),
                data.length,
                CancellationCheck2.NEVER,
                captured);
              logStream(trace + ": index: ", captured);

              return null;
            }));
        }
      }

      return buildModification(
        modification,
        modeModified,
        equalHead,
        conflictedOur,
        conflictedTheir,
        workingTreeEntry,
        indexId,
        binary,
        regularFile,
        cancellationCheck,
        trace);
    } catch (IOException e) {
      throw new RepoException(e);
    }
  }

  /**
   * True once any entry was found stat-dirty but content-clean, or racily clean, since this
   * scanner was created.
   */
  public boolean isStatsOutdated() {
    return statSnapshot.get();
  }

  /**
   * Resolves into a fresh PathStatus, so nothing carries over from earlier calls.
   */
  @NotNull
  PathStatus scan(@NotNull final FilePathSpec pathSpec) {
    PathStatus result = new PathStatus();
    collectEntries(pathSpec, result);

    return result;
  }

  /**
   * Unlike scan, resolves into the shared modifiedEntries field before picking the staged or
   * unstaged entry.
   */
  @Nullable
  IndexEntry getEntry(
    @NotNull final FilePathSpec pathSpec,
    final boolean staged) {
    collectEntries(pathSpec, modifiedEntries);
    return modifiedEntries.getEntry(staged);
  }

  @NotNull
  EolConverter getEolConverter() {
    return this.eolConverter;
  }

  /**
   * Replaces the snapshot with the result of ensureFull on the current one, with no cancellation;
   * later lookups and walks use the new snapshot.
   */
  public void reloadIndex(@NotNull Repository3 repository) {
    final IndexSnapshot indexSnapshot = this.indexHolder;
    this.indexHolder = IndexSnapshot.ensureFull(
      indexSnapshot,
      repository,
      CancelMonitor.NONE);
  }

  /**
   * With EOL inspection on and a TRUE change, splits the change into a content part and a
   * line-ending part. Every other case passes the content flag as modification != FALSE, so
   * INACCESSIBLE also counts as changed content.
   */
  @Nullable
  private Modification buildModification(
    ContentChange modification,
    boolean modeModified,
    boolean equalHead,
    boolean conflictedOur,
    boolean conflictedTheir,
    WorkingTreeEntry workingTreeEntry,
    ObjectKey indexId,
    boolean binary,
    boolean regularFile,
    CancellationCheck2 cancellationCheck,
    FilePathSpec trace)
    throws
    RepoException {
    final boolean traceEnabled = isTraced(trace);

    if (modification == ContentChange.TRUE
        && inspectEol) {
      boolean modifiedContent = false;
      boolean modifiedEol = false;

      FileKind fileType = workingTreeEntry.getFileKind();
      if (fileType == FileKind.FILE
          || fileType == FileKind.SYMLINK) {

        // Binary or non-regular content isn't split by line endings, so the whole change counts as
        // content.
        if (binary || !regularFile) {
          if (traceEnabled) {
            log.info(trace
                  + ": createModification: binary="
                  + binary
                  + ", regularFile="
                  + regularFile);
          }
          modifiedContent = true;
          modifiedEol = false;
        } else {
          try {
            final ContentReader reader =
              workingTreeEntry.getAttributes().createReader(traceEnabled
                ? log
                : null);
            // Without a reader the change is still reported, marked as content with no EOL detail.
            if (reader == null) {
              log.warn("No reader for "
                    + workingTreeEntry.getPath());
              return buildResult(
                modification,
                true,
                false,
                modeModified,
                false,
                equalHead,
                conflictedOur,
                conflictedTheir,
                trace);
            }

            ByteArrayOutputStream wtCaptured =
              traceEnabled
              ? new ByteArrayOutputStream()
              : null;
            // wtId hashes the working tree through the converter as is, while the canonical ids
            // below hash both the working tree and the index blob through CanonicalReader. When
            // the canonical ids match but wtId differs from indexId, the result has
            // modifiedContent false and modifiedEol true.
            final ObjectKey wtId =
              eolConverter.computeId(
                reader,
                cancellationCheck,
                wtCaptured);
            logStream(trace + ": wt: ", wtCaptured);

            ByteArrayOutputStream wtCanonicalCaptured =
              traceEnabled
              ? new ByteArrayOutputStream()
              : null;
            final ObjectKey wtCanonicalId =
              eolConverter.computeId(
                new CanonicalReader(reader),
                cancellationCheck,
                wtCanonicalCaptured);
            logStream(
              trace + ": wtCanonical: ",
              wtCanonicalCaptured);

            final ObjectKey canonicalIndexId;
            if (indexId != null) {
              ByteArrayOutputStream canonicalIndexCaptured =
                traceEnabled
                ? new ByteArrayOutputStream()
                : null;
              canonicalIndexId =
                eolConverter.computeId(
                  new CanonicalReader(
                    new IndexContentReader(this, indexId)),
                  cancellationCheck,
                  canonicalIndexCaptured);
              logStream(
                trace + ": indexCanonical: ",
                canonicalIndexCaptured);
            } else {
              canonicalIndexId = null;
            }
            if (traceEnabled) {
              log.info(trace
                    + ": createModification: wtCanonicalId="
                    + (wtCanonicalId != null
                       ? wtCanonicalId.getName()
                       : "<null>")
                    + ", indexCanonicalId="
                    + (canonicalIndexId != null
                       ? canonicalIndexId.getName()
                       : "<null>"));
            }
            modifiedContent =
              !Objects.equals(wtCanonicalId, canonicalIndexId);

            if (traceEnabled) {
              log.info(trace
                    + ": createModification: wtId="
                    + (wtId != null ? wtId.getName() : "<null>")
                    + ", indexId="
                    + indexId.getName());
            }
            modifiedEol = !Objects.equals(wtId, indexId);
          } catch (IOException e) {
            modification = ContentChange.INACCESSIBLE;
          }
        }
      } else {
        // Directories and other kinds leave both flags false, while the change itself stays TRUE.
        if (traceEnabled) {
          log.info(trace + ": createModification: no file");
        }
      }

      return buildResult(
        modification,
        modifiedContent,
        modifiedEol,
        modeModified,
        false,
        equalHead,
        conflictedOur,
        conflictedTheir,
        trace);

    } else {
      if (traceEnabled) {
        log.info(trace
              + ": createModification: modification="
              + modification
              + ", inspectEol="
              + inspectEol);
      }

      return buildResult(
        modification,
        modification != ContentChange.FALSE,
        false,
        modeModified,
        false,
        equalHead,
        conflictedOur,
        conflictedTheir,
        trace);
    }
  }

  /**
   * Resolves pathSpec against the current snapshot's entries into the given status.
   */
  private void collectEntries(@NotNull final FilePathSpec pathSpec,
    @NotNull final PathStatus status) {
    indexHolder.getEntries().resolve(pathSpec, false, status);
  }

  /**
   * Any value other than FALSE marks the entry modified, so INACCESSIBLE yields a modified result
   * with the inaccessible flag also set.
   */
  @Nullable
  private static Modification buildResult(
    ContentChange modification,
    boolean modifiedContent,
    boolean modifiedEol,
    boolean modifiedFileMode,
    boolean modifiedFileType,
    boolean equalHead,
    boolean conflictedOur,
    boolean conflictedTheir,
    FilePathSpec trace) {
    final boolean traceEnabled = isTraced(trace);
    if (traceEnabled) {
      log.info(
        trace
        + ": getModification: modification="
        + modification
        + ", modifiedContent="
        + modifiedContent
        + ", modifiedEol="
        + modifiedEol
        + ", fileMode="
        + modifiedFileMode
        + ", fileType="
        + modifiedFileType
        + ", equalHead="
        + equalHead);
    }

    final boolean inaccessible =
      modification == ContentChange.INACCESSIBLE;
    return Modification.create(
      modification != ContentChange.FALSE,
      modifiedContent,
      modifiedEol,
      modifiedFileMode,
      modifiedFileType,
      equalHead,
      conflictedOur,
      conflictedTheir,
      inaccessible);
  }

  /**
   * Compares the working tree with the entry's base mode and theirs object rather than with the
   * index blob; a mode change returns TRUE before any content is read. The caller reaches it only
   * when the theirs id is non-null, which checkNotNull enforces.
   */
  private static ContentChange classifyChange(IndexEntry indexEntry,
    WorkingTreeEntry workingTreeEntry,
    boolean fileModeSupported,
    boolean symlinksSupported,
    EolConverter eolConverter,
    FilePathSpec trace,
    CancellationCheck2 cancellationCheck)
    throws
    IOException,
    RepoException {

    FileMode2 indexFileMode =
      Preconditions.checkNotNull(indexEntry.getBaseMode());
    FileKind workingFileType = workingTreeEntry.getFileKind();

    if (isFileModeChanged(
      workingTreeEntry,
      indexFileMode,
      fileModeSupported,
      symlinksSupported)
        ) {
      return ContentChange.TRUE;
    }

    return checkContent(
      workingTreeEntry,
      Preconditions.checkNotNull(indexEntry.getTheirsObjectId()),
      eolConverter,
      workingFileType,
      trace,
      cancellationCheck);
  }

  /**
   * Returns true when the working tree equals the given conflict stage, and false when that stage
   * is missing. For gitlinks or working tree directories, only a gitlink against a directory is
   * compared, through the submodule HEAD; every other mix gives false. INACCESSIBLE content also
   * gives false.
   */
  private static boolean isConflictSideChanged(
    Path workTreePath,
    IndexEntry indexEntry,
    ConflictStage conflictStage,
    WorkingTreeEntry workingTreeEntry,
    EolConverter eolConverter,
    FilePathSpec trace,
    CancellationCheck2 cancellationCheck,
    ConfigScope2 repoContext)
    throws
    IOException,
    RepoException {

    IndexStage ourStage = indexEntry.getStageEntry(conflictStage);
    if (ourStage == null) {
      return false;
    }

    ObjectKey indexId = ourStage.getObjectId();
    FileMode2 indexFileMode = ourStage.getFileMode();

    FileKind workingFileType = workingTreeEntry.getFileKind();
    if (indexFileMode == FileMode2.GITLINK
        || workingFileType == FileKind.DIR) {
      if (indexFileMode ==
          FileMode2.GITLINK
          &&
          workingFileType
          == FileKind.DIR) {
        return isIndexIdMatching(FilePathSpec.resolve(
          workTreePath,
          trace), indexId, repoContext);
      }

      return false;
    }

    ContentChange contentChange = checkContent(
      workingTreeEntry,
      indexId,
      eolConverter,
      workingFileType,
      trace,
      cancellationCheck);
    return contentChange == ContentChange.FALSE;
  }

  /**
   * Hashes the working tree entry according to its kind and compares the result with indexId.
   * Files go through computeFileId with their attributes, and symlinks hash their target text.
   * Every other kind, such as a directory, reports FALSE without reading anything.
   */
  private static ContentChange checkContent(
    WorkingTreeEntry workingTreeEntry,
    ObjectKey indexId,
    EolConverter eolConverter,
    FileKind workingFileType,
    FilePathSpec trace,
    CancellationCheck2 cancellationCheck)
    throws
    IOException,
    RepoException {

    if (log.isDebugEnabled()) {
      log.debug(
        "Checking content for "
        + workingTreeEntry.getPath());
    }

    final ObjectKey currentId;
    final boolean traceEnabled = isTraced(trace);
    ByteArrayOutputStream currentCaptured = traceEnabled
                                            ? new ByteArrayOutputStream()
                                            : null;
    try {
      if (workingFileType == FileKind.FILE) {
        AttributeSet attrs = workingTreeEntry.getAttributes();
        if (traceEnabled) {
          log.info(trace
                + ": file content check ("
                + "text="
                + attrs.getText()
                + ";deflateIdent="
                + attrs.getDeflateIdent()
                + ")");
        }
        currentId = eolConverter.computeFileId(attrs,
          indexId,
          cancellationCheck,
          traceEnabled
          ? log
          : null,
          currentCaptured);
      } else if (workingFileType == FileKind.SYMLINK) {
        if (traceEnabled) {
          log.info(trace + ": symlink content check");
        }
        String linkTarget = workingTreeEntry.getLinkTarget();
        // A symlink with no readable target is treated as unchanged.
        if (linkTarget == null) {
          return ContentChange.FALSE;
        }

        // Backslashes in Windows link targets become slashes before the target is hashed as UTF-8.
        if (PlatformFlags.isWindows()) {
          linkTarget = linkTarget.replace('\\', '/');
        }

        currentId =
          eolConverter.computeId(new BytesContent(
              linkTarget.getBytes(
                StandardCharsets.UTF_8)),
            cancellationCheck,
            currentCaptured);
      } else {
        if (traceEnabled) {
          log.info(trace + ": no content check");
        }
        return ContentChange.FALSE;
      }
    } catch (ScanException e) {
      // ScanException is rethrown as is and never mapped to INACCESSIBLE.
      throw e;
    } catch (RepoException | IOException e) {
      // Only failures rooted in an IOException, such as an unreadable file, become INACCESSIBLE;
      // other exceptions propagate.
      if (ExceptionUtil.getRootCause(e) instanceof IOException) {
        if (log.isDebugEnabled()) {
          log.debug(
            workingTreeEntry.getPath()
            + "' content is inaccessible");
        }

        return ContentChange.INACCESSIBLE;
      }

      throw e;
    }

    // Objects.equals also treats two null ids as equal.
    boolean contentDiffers = !Objects.equals(currentId, indexId);
    if (contentDiffers) {
      if (log.isDebugEnabled()) {
        log.debug(
          workingTreeEntry.getPath()
          + ": differs in content; new: "
          + currentId
          + ", old: "
          + indexId);
      }

      if (traceEnabled) {
        log.info(
          trace
          + ": differs in content; new: "
          + currentId
          + ", old: "
          + indexId);
        logStream(trace + ": new content: ", currentCaptured);
      }
    }
    return contentDiffers
           ? ContentChange.TRUE
           : ContentChange.FALSE;

  }

  /**
   * Callers pass null when the path isn't traced, which makes this a no-op; captured bytes are
   * logged in printable form.
   */
  private static void logStream(String prefix,
    @Nullable ByteArrayOutputStream captured) {

    if (captured == null) {
      return;
    }

    byte[] data = captured.toByteArray();
    log.info(prefix + Strings.toPrintable(data, true));
  }

  /**
   * Switching between regular and executable never counts here, and with core.filemode off a
   * regular index entry never counts as changed, even against a symlink or directory. A symlink
   * entry counts as changed when the disk has no symlink, except that with core.symlinks off a
   * regular file stands in for it. Other modes, such as gitlinks, must match exactly.
   */
  private static boolean isFileModeChanged(
    WorkingTreeEntry workingTreeEntry,
    @NotNull FileMode2 indexFileMode,
    boolean fileModeSupported,
    boolean symlinksSupported)

  {
    final FileMode2 workingFileMode = getFileMode(workingTreeEntry);

    if (isRegularFile(indexFileMode)) {
      return !isRegularFile(workingFileMode)
             && fileModeSupported;
    }

    if (indexFileMode == FileMode2.SYMLINK) {
      return workingFileMode != FileMode2.SYMLINK
             && (symlinksSupported
                 || !isRegularFile(
                    workingFileMode));
    }

    return workingFileMode != indexFileMode;
  }

  /**
   * Returns the stat bit mask, adding the data bit after a content check for racy entries. A
   * nonzero stat result returns at once and skips the racy check.
   */
  private static int compareEntries(IndexEntry indexEntry,
    WorkingTreeEntry workingTreeEntry,
    boolean fileModeSupported,
    boolean symlinksSupported,
    boolean trustCTime,
    long indexFileTime,
    EolConverter eolConverter,
    CancellationCheck2 cancellationCheck,
    Path workTreeDir,
    ConfigScope2 repoContext,
    TimestampPrecision timestampPrecision,
    ParseState statSnapshot)
    throws
    IOException,
    RepoException {

    FilePathSpec trace = indexEntry.getPath();
    boolean traceEnabled = isTraced(trace);
    // Assume-valid entries are trusted only while checkAssumeUnchanged is off.
    if (indexEntry.isAssumeValid()
        && !checkAssumeUnchanged) {
      if (traceEnabled) {
        log.info(trace + ": assume valid");
      }
      return 0;
    }
    // Intent-to-add entries report all three bits, 0x68, without touching the disk, and
    // getModification treats that as a type change.
    if (indexEntry.getStatus() == IndexStatus.intentToAdd) {
      if (traceEnabled) {
        log.info(trace + ": intent to add");
      }
      // type, data and mode changed
      return 0x40 | 0x20 | 8;
    }
    int result = compareStat(indexEntry,
      workingTreeEntry,
      trustCTime,
      fileModeSupported,
      symlinksSupported,
      workTreeDir,
      repoContext,
      timestampPrecision);
    if (result != 0 && traceEnabled) {
      log.info(trace + ": changed=" + result);
    }
    if (result != 0) {
      return result;
    }

    // Stat data matched, but the entry shares a time slot with the index write, so its content is
    // hashed; INACCESSIBLE counts as a change here.
    if (isRacy(indexEntry,
      indexFileTime,
      timestampPrecision)) {
      if (traceEnabled) {
        log.info(
          trace
          + ": racy, indexModifiedNanos="
          + indexEntry.getModifiedNanos()
          + ", indexFileNanos="
          + indexFileTime
          + ", timestampPrecision="
          + timestampPrecision);
      }

      if (checkContent(
        workingTreeEntry,
        Preconditions.checkNotNull(indexEntry.getIndexId()),
        eolConverter,
        workingTreeEntry.getFileKind(),
        trace,
        cancellationCheck) !=
          ContentChange.FALSE)
      {

        result |= 0x20;

        if (traceEnabled) {
          log.info(
            trace
            + ": DATA_CHANGED, content changed; indexId="
            + indexEntry.getIndexId());
        }
      } else {
        if (traceEnabled) {
          log.info(
            trace + ": racily clean, marking stats as outdated");
        }

        // A racily clean entry sets the shared flag that isStatsOutdated returns.
        statSnapshot.set(true);
      }
    }

    return result;
  }

  /**
   * Builds the mask from file type, mode, times and size without reading content; the one
   * exception is gitlinks, for which the submodule HEAD is read.
   */
  private static int compareStat(IndexEntry indexEntry,
    WorkingTreeEntry workingTreeEntry, boolean trustCTime,
    boolean fileModeSupported,
    boolean symlinksSupported,
    Path workTreePath,
    ConfigScope2 repoContext,
    TimestampPrecision timestampPrecision) {

    int result = 0;

    FileMode2 workingTreeFileMode =
      getFileMode(workingTreeEntry);
    FileMode2 canonicalIndexFileMode =
      indexEntry.getFileMode();
    FilePathSpec trace = indexEntry.getPath();
    boolean traceEnabled = isTraced(trace);
    if (isRegularFile(canonicalIndexFileMode)) {
      // Any non-regular working tree entry, such as a symlink or directory, sets the type bit.
      if (!isRegularFile(workingTreeFileMode)) {
        if (traceEnabled) {
          log.info(
            trace
            + ": TYPE_CHANGED, canonicalIndexFileMode="
            + canonicalIndexFileMode
            + ";canonicalWorkingTreeFileMode="
            + workingTreeFileMode
            + ";indexFileMode="
            + indexEntry.getFileMode()
            + ";workingTreeFileMode="
            + getFileMode(workingTreeEntry)
            + ";fileModeSupported="
            + fileModeSupported);
        }
        result |= 0x40;
      }

      // With core.filemode on, regular against executable sets the mode bit. A type change also
      // differs in mode, so both bits can be set together.
      if (fileModeSupported) {
        if (canonicalIndexFileMode != workingTreeFileMode) {
          if (traceEnabled) {
            log.info(
              trace
              + ": MODE_CHANGED, canonicalIndexFileMode="
              + canonicalIndexFileMode
              + ";canonicalWorkingTreeFileMode="
              + workingTreeFileMode
              + ";indexFileMode="
              + indexEntry.getFileMode()
              + ";workingTreeFileMode="
              + getFileMode(workingTreeEntry)
              + ";fileModeSupported="
              + fileModeSupported);
          }
          result |= 8;
        }
      }
    } else if (canonicalIndexFileMode == FileMode2.SYMLINK) {
      // Applies the same rule as isFileModeChanged does for symlink entries.
      if (workingTreeFileMode != FileMode2.SYMLINK
          &&
          (symlinksSupported
           || !isRegularFile(workingTreeFileMode))) {
        if (traceEnabled) {
          log.info(
            trace
            + ": TYPE_CHANGED, canonicalIndexFileMode="
            + canonicalIndexFileMode
            + ";canonicalWorkingTreeFileMode="
            + workingTreeFileMode
            + ";indexFileMode="
            + indexEntry.getFileMode()
            + ";workingTreeFileMode="
            + getFileMode(workingTreeEntry)
            + ";fileModeSupported="
            + fileModeSupported);
        }
        result |= 0x40;
      }
    } else if (canonicalIndexFileMode == FileMode2.GITLINK) {
      // A gitlink needs a directory on disk; given one, the data bit depends on the submodule
      // HEAD. The return skips the time and size checks.
      if (workingTreeFileMode != FileMode2.TREE) {
        if (traceEnabled) {
          log.info(
            trace
            + ": TYPE_CHANGED, canonicalIndexFileMode="
            + canonicalIndexFileMode
            + ";canonicalWorkingTreeFileMode="
            + workingTreeFileMode
            + ";indexFileMode="
            + indexEntry.getFileMode()
            + ";workingTreeFileMode="
            + getFileMode(workingTreeEntry)
            + ";fileModeSupported="
            + fileModeSupported);
        }
        result |= 0x40;
      } else if (!isIndexIdMatching(
        FilePathSpec.resolve(
          workTreePath,
          trace), indexEntry.getIndexId(), repoContext)) {
        if (traceEnabled) {
          log.info(
            trace + ": DATA_CHANGED, GITLINK not equal");
        }
        result |= 0x20;
      }
      return result;
    }

    long fileModifiedNanos = workingTreeEntry.getModifiedNanos();
    long indexModifiedNanos = indexEntry.getModifiedNanos();
    // mtime is compared at the configured precision. With millis, 1_700_000_123_456_789 and
    // 1_700_000_123_999_999 ns both truncate to 1_700_000_123 and count as equal.
    if (!sameTimestamp(fileModifiedNanos,
      indexModifiedNanos,
      timestampPrecision)) {
      result |= 1;
      if (traceEnabled) {
        log.info(
          trace
          + ": MTIME_CHANGED, fileTime="
          + fileModifiedNanos
          + ", cacheTime="
          + indexModifiedNanos
          + ", timestampPrecision="
          + timestampPrecision);
      }
    }

    long fileChangedNanos = workingTreeEntry.getCtime();
    long indexChangedNanos = indexEntry.getChangedNanos();
    // ctime is compared only when core.trustCTime is on and the working tree reported a value
    // other than -1. A zero ctime in the index is skipped on platforms that support ctime, but
    // still compared on platforms that don't.
    if (trustCTime
        && fileChangedNanos != -1
        && (indexChangedNanos != 0 || !ctimeSupported)
        && !sameTimestamp(fileChangedNanos,
      indexChangedNanos,
      timestampPrecision)) {

      result |= 2;
      if (traceEnabled) {
        log.info(
          trace
          + ": CTIME_CHANGED, fileTime="
          + fileChangedNanos
          + ", cacheTime="
          + indexChangedNanos
          + ", timestampPrecision="
          + timestampPrecision);
      }
    }

    // the index keeps only the lower 32 bits of the size
    int indexSize = indexEntry.getSize();
    // The cast also keeps only the low 32 bits, so a 4_294_967_306-byte file reads as 10 and
    // matches an index size of 10.
    int fileSize = (int) workingTreeEntry.getSize();
    if (indexSize != fileSize) {
      result |= 0x20;
      if (traceEnabled) {
        log.info(
          trace
          + ": DATA_CHANGED, fileSize="
          + workingTreeEntry.getSize()
          + ", indexSize="
          + indexSize);
      }
    } else if (indexSize == 0
               && !Repository3.EMPTY_BLOB_ID.equals(
      indexEntry.getIndexId())) {
      // Matching zero sizes prove nothing unless the index blob is the empty blob, so any other id
      // with size 0 is treated as changed data.
      result |= 0x20;
      if (traceEnabled) {
        log.info(
          trace
          + ": DATA_CHANGED (indexSize=0), fileSize="
          + workingTreeEntry.getSize());
      }
    }

    if (traceEnabled) {
      log.info(trace
            + ": fileSize="
            + fileSize
            + ", indexSize="
            + indexSize
            + ", contentModifiedNanos="
            + fileModifiedNanos
            + ", indexModifiedNanos="
            + indexModifiedNanos
            + ", contentChangedNanos="
            + fileChangedNanos
            + ", indexChangedNanos="
            + indexChangedNanos);
    }

    return result;
  }

  /**
   * Maps the working tree kind to a mode: directories to TREE, symlinks to SYMLINK, and everything
   * else to a regular or executable file according to its executable flag.
   */
  private static FileMode2 getFileMode(WorkingTreeEntry entry) {
    FileKind fileType = entry.getFileKind();

    if (fileType == FileKind.DIR) {
      return FileMode2.TREE;
    } else if (fileType == FileKind.SYMLINK) {
      return FileMode2.SYMLINK;
    } else if (entry.isExecutable()) {
      return FileMode2.EXECUTABLE_FILE;
    } else {
      return FileMode2.REGULAR_FILE;
    }
  }

  private static boolean sameTimestamp(
    long nanos1,
    long nanos2,
    TimestampPrecision precision) {
    return truncateTime(nanos1, precision)
           == truncateTime(nanos2, precision);
  }

  /**
   * Integer division reduces positive values to the precision's unit; an unknown or null precision
   * throws IllegalTimestampException.
   */
  private static long truncateTime(
    long nanos,
    TimestampPrecision timestampPrecision) {
    if (timestampPrecision == TimestampPrecision.nanos) {
      return nanos;
    }

    if (timestampPrecision == TimestampPrecision.micros) {
      return nanos / 1_000;
    }

    if (timestampPrecision == TimestampPrecision.millis) {
      return nanos / 1_000_000;
    }

    if (timestampPrecision == TimestampPrecision.seconds) {
      return nanos / 1_000_000_000;
    }

    throw new IllegalTimestampException();
  }

  /**
   * Executable files count as regular, so only the mode bit tells the two apart.
   */
  private static boolean isRegularFile(
    FileMode2 fileMode) {
    return fileMode == FileMode2.REGULAR_FILE
           || fileMode == FileMode2.EXECUTABLE_FILE;
  }

  /**
   * Parses the configured target on each call and requires an exact path match; with no target,
   * nothing is traced.
   */
  private static boolean isTraced(FilePathSpec path) {
    if (traceTarget == null) {
      return false;
    }

    return FilePathSpec.parse(traceTarget).equals(path);
  }

}
