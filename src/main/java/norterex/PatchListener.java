package norterex;

import java.io.IOException;

/**
 * What PatchParser tells of a unified diff, file by file.
 */
interface PatchListener {

  /**
   * A hunk starts.
   *
   * @param previousOldLine the hunk's first line in the old file
   * @param diffLine        the hunk header's position in the file's diff (0 for the first)
   * @param previousNewLine the hunk's first line in the new file
   * @param diffNumber      the hunk's index in the file's diff
   */
  void onLinesMatched(FilePathSpec path, int previousOldLine, int diffLine, int previousNewLine, int diffNumber) throws IOException;

  /**
   * A line of a hunk.
   *
   * @param position its position in the file's diff, as GitHub counts it: 1 for the line below the first hunk header,
   *                 later hunk headers counted too
   * @param oldLine  its line in the old file; for an added line, the old line before it
   * @param newLine  its line in the new file; for a removed line, the new line before it
   */
  void onCommentableLine(FilePathSpec path, int position, int oldLine, int newLine, String lineText, CommentType lineType) throws IOException;
}
