/*
 * Builds the side-by-side diff result for one file. computeDiff hands buildDiffResult to the
 * inherited runDiff as a callback, and only does so when repository info is present.
 * buildDiffResult may pipe each side through a configured textconv command using temp files. It
 * then works out which line separators to expect, makes charset codecs from the repository config,
 * and describes any file mode change. The inherited computeContents reads the lines, and a
 * callback here wraps them in a GitDiffResult with EOL, mode and LFS notes. getPointerInfo and
 * createSaver cast their argument to the Git types, so they only accept content this builder
 * produced.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds diff contents for {@link FileDiff}s.
 */
public final class DiffContentBuilder extends AbstractDiffContentBuilder {

  /**
   * Read once when the class is initialized and handed to every GitDiffComputer this builder
   * creates.
   */
  private static final int innerChangesRecalcLimit = Config.getInt(
      "changesview.innerChangesRecalcOnTheFlyLimit", 0, Integer.MAX_VALUE, 1024);

  @NotNull
  final DiffContentSettings settings;
  public DiffContentBuilder(
      @NotNull List<ContentPath> paths, @NotNull DiffContentSettings settings,
      @NotNull ContentCache cache, @NotNull EncoderSet encoders) {
    super(paths, cache, encoders);
    this.settings = settings;
  }

  @Override
  protected DiffComputer createComputer(boolean forPatch, @NotNull DiffOptions diffSettings) {
    return new GitDiffComputer(forPatch, this, innerChangesRecalcLimit);
  }

  @NotNull
  public RepoContext getPointerInfo(@NotNull DiffedContent content) {
    // Throws ClassCastException unless the content and its result are the Git variants built by
    // this class.
    return ((GitDiffResult) ((GitDiffedContent) content).getDiffResult()).pointerInfo;
  }

  @NotNull
  public ContentSaver createSaver(DiffedContent diffedContent, boolean selectedPaneRight) {
    logger.info("Preparing to save contents " + diffedContent);
    GitDiffedContent gitDiffed = (GitDiffedContent) diffedContent;
    return new GitContentSaver(this, gitDiffed, selectedPaneRight);
  }

  boolean computeDiff(
      @Nullable FileDiff diff,
      @Nullable RepoContext pointerInfo,
      DiffSettings diffSettings,
      @Nullable ProgressMonitor indicator,
      @NotNull LineListener watchdog,
      OperationContext operationContext,
      @NotNull CommandContext commandContext,
      boolean safe) throws IOException, ProcessException {
    // With no pointerInfo the callback is null, so runDiff gets nothing to compute with; the
    // lambda's boolean becomes buildDiffResult's safe flag.
    return runDiff(
        pointerInfo != null
            ? (z -> buildDiffResult(diff, pointerInfo, watchdog, operationContext, commandContext, settings, z))
            : null,
        diffSettings, indicator, safe, false, watchdog);
  }

  @NotNull
  private static List<ContentPath> toPathList(PathList result) {
    List<ContentPath> list = new ArrayList<>();
    for (int i = 0, len = result.size(); i < len; i++) {
      list.add(ContentPath.of(result.get(i)));
    }
    return list;
  }

  @Nullable
  static GitDiffResult buildDiffResult(
      @Nullable FileDiff diff,
      @NotNull RepoContext pointerInfo,
      @NotNull LineListener watchdog,
      OperationContext operationContext,
      CommandContext commandContext,
      @NotNull DiffContentSettings settings,
      boolean safe)
      throws IOException, ProcessException {
    try {
      GitDirectory repository = pointerInfo.getGitDirectory();
      FilePathSpec path = pointerInfo.getFilePath();
      // Repository and path are read first, but a missing diff still yields no result.
      if (diff == null) {
        return null;
      }

      StreamSource leftContent = diff.leftContent;
      StreamSource rightContent = diff.rightContent;

      // Must have at least one side.
      if (leftContent == null && rightContent == null) {
        return null;
      }

      RepoPathPair reference = new RepoPathPair(repository, path);
      var config = commandContext.getExecutor().getConfigScope();
      // Null when no textconv command is configured for this path, which leaves both sides as they
      // are.
      String textconv = TextFileSupport.textconvContent(reference, config);
      boolean leftEolAmbiguous = diff.leftEolAmbiguous;
      boolean rightEolAmbiguous = diff.rightEolAmbiguous;
      if (textconv != null) {
        logger.info("Applying textconv '" + textconv + "'");
        StreamSource newLeftContent = runTextconv(
            leftContent, path.getName(), textconv, commandContext, watchdog);
        StreamSource newRightContent = runTextconv(
            rightContent, path.getName(), textconv, commandContext, watchdog);
        // Converted output is used only if every side that existed was converted. For example, if
        // the left side exists but its conversion returns null, both sides keep their original
        // content and flags.
        boolean keepContents =
            (leftContent == null || newLeftContent != null) &&
                (rightContent == null || newRightContent != null);
        if (keepContents) {
          leftContent = newLeftContent;
          rightContent = newRightContent;
          // The ambiguity flags described the original bytes, so they no longer apply to the
          // converted output.
          leftEolAmbiguous = false;
          rightEolAmbiguous = false;
        }
      }

      LineSeparators defaultLineSeparators;
      LineSeparators expectedLineSeparators;
      LineSeparators lineSeparators;
      if (diff.supportsAutocrlf) {
        LineSeparators determinedLineSeparators;
        try {
          // checkNotNull holds because at least one side is non-null here, and textconv output
          // only replaces contents when each present side was converted.
          determinedLineSeparators = TextFileSupport.determineLineSeparators(
              reference, rightContent != null ? rightContent : Preconditions.checkNotNull(leftContent), true,
              operationContext.getConfigScope());
        } catch (ContentException ignore) {
          // If detection fails, all three separator values stay null.
          determinedLineSeparators = null;
        }

        // Only a CRLF result sets an expected separator. CRLF gives expected LF with CRLF as the
        // actual and default separator, while LF gives expected null.
        expectedLineSeparators = determinedLineSeparators == LineSeparators.CRLF ? LineSeparators.LF : null;
        lineSeparators = determinedLineSeparators;
        defaultLineSeparators = determinedLineSeparators;
      } else {
        // Without autocrlf, LF is both expected and used, and there is no default, so
        // describeEolChange compares the left and right sides.
        expectedLineSeparators = LineSeparators.LF;
        lineSeparators = LineSeparators.LF;
        defaultLineSeparators = null;
      }

      // The charset comes from the repository config for this path, and both codec pairs use it.
      String leftSharedContent = TextFileSupport.readContent(reference, config);
      Charset leftCharset = StreamUtil.getCharset(leftSharedContent, logger);
      StreamReaderFactory leftReaderFactory = stream -> new InputStreamReader(stream, leftCharset);
      StreamWriterFactory leftWriterFactory = stream -> StreamUtil.createWriter(leftCharset, CodingErrorAction.REPORT, stream);
      String modeMessage = describeModeChange(reference, diff, operationContext);

      CodecPair leftCodecs = new CodecPair(leftReaderFactory, leftWriterFactory, CodingErrorAction.REPORT);
      CodecPair rightCodecs = new CodecPair(leftReaderFactory, leftWriterFactory, CodingErrorAction.REPORT);
      // The LFS status is only looked up when autocrlf is supported; otherwise the transform
      // starts out null.
      ResponseTransform lfs = new ResponseTransform(
          diff.supportsAutocrlf
              ? TextFileSupport.lfsStatus(path, operationContext)
              : null);

      // Each codec pair is passed twice, and the lambda receives the split lines and writers and
      // builds the final result.
      return (GitDiffResult) computeContents(
          settings,
          leftCodecs,
          rightCodecs,
          leftCodecs,
          rightCodecs,
          leftContent,
          rightContent,
          defaultLineSeparators,
          null,
          expectedLineSeparators,
          lineSeparators,
          leftEolAmbiguous,
          rightEolAmbiguous,
          watchdog,
          (leftLines,
           rightLines,
           identical,
           bothTexts,
           encoding,
           leftWriters,
           rightWriters,
           leftSeparatorWriter,
           rightSeparatorWriter,
           leftLs,
           rightLs,
           normalLs,
           expectedLs,
           changeNotice) -> {
            // When no LFS status was found but the diff marks an LFS object, it is recorded as
            // handled, so the note reads "LFS Object".
            if (lfs.get() == null &&
                diff.isLfsObject()) {
              lfs.set(LfsStatus.handled);
            }

            String eolMessage = null;
            // An EOL note is only given when both sides are text and neither side mixes
            // separators.
            if (bothTexts && !leftLines.hasMixedSeparators() && !rightLines.hasMixedSeparators()) {
              eolMessage = describeEolChange(leftLs, rightLs, defaultLineSeparators, diff.supportsAutocrlf);
            }
            String lfsMessage = lfsStatusMessage(lfs);
            return new GitDiffResult(
                repository, path, leftLines, rightLines, identical, bothTexts, encoding,
                leftWriters, rightWriters, leftSeparatorWriter, rightSeparatorWriter,
                normalLs, expectedLs, eolMessage, modeMessage, lfsMessage,
                pointerInfo, changeNotice);
          },
          safe);
    } catch (RepoException e) {
      // RepoException is wrapped so callers only need to handle IOException.
      throw new IOException(e);
    }
  }

  @Nullable
  private static String lfsStatusMessage(ResponseTransform lfs) {
    // Maps the status to a note; null means no note, and a status not listed here throws.
    LfsStatus status = (LfsStatus) lfs.get();
    if (status == null) {
      return null;
    }
    if (status == LfsStatus.expected) {
      return "should be LFS Object";
    }
    if (status == LfsStatus.handled || status == LfsStatus.lockable) {
      return "LFS Object";
    }
    throw new IllegalTimestampException();
  }

  @Nullable
  private static StreamSource runTextconv(
      @Nullable StreamSource source,
      @NotNull String path,
      @NotNull String textconv,
      @NotNull CommandContext commandContext,
      @NotNull LineListener watchdog) throws IOException {
    if (source == null) {
      return null;
    }

    // The command is split on single spaces, and the temp input file's absolute path is added as
    // the last argument. For example, "tool -x" runs as tool, -x, <input path>.
    List<String> command = new ArrayList<>(Arrays.asList(textconv.split(" ")));
    Path contentFile = commandContext.getTempFiles().createTempFile(path, ".in");
    Path resultFile = commandContext.getTempFiles().createTempFile(path, ".out");
    command.add(FileUtil.absolutePath(contentFile));
    // The source is copied into the temp input file before the command runs.
    source.read(stream -> {
      try (OutputStream out = Files.newOutputStream(contentFile)) {
        StreamUtil.copy(stream, out);
      }
      return null;
    });
    ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
    try (OutputStream stdout = Files.newOutputStream(resultFile)) {
      // Runs in the temp directory with empty stdin. Stdout goes through LineFilterOutput into the
      // result file, and stderr is collected in memory.
      commandContext.getExecutor().execute(
          command,
          contentFile.getParent(),
          new LineFilterOutput(stdout),
          errorOutput,
          new ByteArrayInputStream(new byte[0]),
          watchdog,
          ProgressMonitor2.NONE);
      // The returned source opens a new stream on the result file each time it is read.
      return new FileStreamSource(resultFile);
    } catch (RepoException e) {
      // On failure the error is logged and null is returned, which makes buildDiffResult keep the
      // original contents.
      logger.error(e);
    }
    return null;
  }

  @Nullable
  private static String describeEolChange(
      LineSeparators leftLs,
      LineSeparators rightLs,
      @Nullable LineSeparators defaultLs,
      boolean supportsAutocrlf) {
    StringBuilder message = new StringBuilder();
    // With a default, a different right separator gives "<right> - expected <default>". Without a
    // default, two separators that differ give "<left> vs. <right>", unless the left side has
    // none. An empty message turns into null.
    if (defaultLs != null) {
      if (rightLs != defaultLs) {
        message.append(rightLs).append(" - expected ").append(defaultLs);
      } else if (supportsAutocrlf) {
        message.append(rightLs);
      }
    } else {
      if (leftLs != LineSeparators.NONE && leftLs != rightLs) {
        message.append(leftLs).append(" vs. ").append(rightLs);
      } else if (supportsAutocrlf) {
        message.append(rightLs);
      }
    }
    return Strings.nullIfEmpty(message.toString());
  }

  @Nullable
  private static String describeModeChange(
      @NotNull RepoContext repository, @NotNull FileDiff diff, @NotNull OperationContext operationContext)
      throws IOException {
    try {
      FileMode2 leftMode = null;
      // The left mode comes from the tree ref. The right side passes a null ref, so its mode is
      // read from the working tree on disk.
      if (diff.leftContent != null) {
        leftMode = lookupFileMode(
            repository.getFilePath(), diff.treeRef, diff.treeLookup, operationContext);
      }
      FileMode2 rightMode = null;
      if (diff.rightContent != null) {
        rightMode = lookupFileMode(
            repository.getFilePath(), null, diff.treeLookup, operationContext);
      }

      // Differing modes are reported as right vs. left, e.g. "Executable - expected Regular".
      if (leftMode != null && rightMode != null && leftMode != rightMode) {
        return modeName(rightMode) + " - expected " + modeName(leftMode);
      }

      // Even when the mode is unchanged, an executable right side is still noted.
      if (rightMode == FileMode2.EXECUTABLE_FILE) {
        return modeName(rightMode);
      }
    } catch (RepoException e) {
      throw new IOException(e);
    }
    return null;
  }

  private static String modeName(FileMode2 mode) {
    if (mode == FileMode2.EXECUTABLE_FILE) {
      return "Executable";
    }
    if (mode == FileMode2.REGULAR_FILE) {
      return "Regular";
    }
    if (mode == FileMode2.TREE) {
      return "Directory";
    }
    if (mode == FileMode2.GITLINK) {
      return "Gitlink";
    }
    return "?";
  }

  @Nullable
  private static FileMode2 lookupFileMode(
      FilePathSpec path,
      @Nullable TreeRef ref,
      TreeLookup treeLookup,
      OperationContext operationContext)
      throws RepoException {
    if (ref != null) {
      FileMode2 fileMode = treeLookup.getFileMode(path, ref);
      // A gitlink is reported as TREE, so it matches the TREE mode the filesystem branch gives for
      // a directory.
      return fileMode != FileMode2.GITLINK ? fileMode : FileMode2.TREE;
    }
    Path absolutePath = FileUtil.resolve(operationContext.getRepositoryPath(), path.getPath());
    // A path missing from the working tree has no mode, so no mode note is made for it.
    if (!Files.exists(absolutePath)) {
      return null;
    }
    // The directory check comes first because a directory can also pass the executable check.
    return Files.isDirectory(absolutePath)
        ? FileMode2.TREE
        : Files.isExecutable(absolutePath)
            ? FileMode2.EXECUTABLE_FILE
            : FileMode2.REGULAR_FILE;
  }
}
