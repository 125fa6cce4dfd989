/*
 * Carries the two decoded sides of one file, together with flags and messages for the changes
 * view. The constructor accepts codecs, separator writers, line separators, an encoding and a
 * change notice as well. Of all its arguments, it stores the repository, path, sides, the two
 * flags, the three messages and pointerInfo.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The decoded sides of a file of a Git repository, with what the changes view tells about their line separators, file
 * modes and LFS state.
 */
final class GitDiffResult {

  final GitDirectory repository;
  final FilePathSpec path;
  final DecodedText leftLines;
  final DecodedText rightLines;
  /**
   * When true, GitDiffComputer returns content with no hunks and does not diff.
   */
  final boolean identical;
  /**
   * When false, GitDiffComputer also skips the diff and reports no hunks.
   */
  final boolean bothTexts;
  @Nullable
  final String eolMessage;
  @Nullable
  final String modeMessage;
  @Nullable
  final String lfsMessage;
  /**
   * The RepoContext given as pointerInfo, stored beside the LFS message.
   */
  final RepoContext pointerInfo;

  GitDiffResult(@NotNull GitDirectory repository, @NotNull FilePathSpec path, @NotNull DecodedText leftLines, @NotNull DecodedText rightLines,
                boolean identical, boolean bothTexts, @Nullable String encoding, @NotNull CodecPair leftWriters,
                @NotNull CodecPair rightWriters, @NotNull LineSeparatorWriter leftSeparatorWriter,
                @NotNull LineSeparatorWriter rightSeparatorWriter, @Nullable LineSeparators normalLs, @Nullable LineSeparators expectedLs,
                @Nullable String eolMessage, @Nullable String modeMessage, @Nullable String lfsMessage, @NotNull RepoContext pointerInfo,
                @Nullable String changeNotice) {
    this.repository = repository;
    this.path = path;
    this.leftLines = leftLines;
    this.rightLines = rightLines;
    this.identical = identical;
    this.bothTexts = bothTexts;
    this.eolMessage = eolMessage;
    this.modeMessage = modeMessage;
    this.lfsMessage = lfsMessage;
    this.pointerInfo = pointerInfo;
  }
}
