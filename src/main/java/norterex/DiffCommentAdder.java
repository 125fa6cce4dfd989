package norterex;

import com.syntevo.q.core.prop.IntegerProp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps a 0-based file line to a place in the commit's diff. Subclasses decide how a comment is
 * posted there.
 */
public abstract class DiffCommentAdder {

  static final Logger log = LoggerFactory.getLogger("norterex.hosting.comment");
  public static final IntegerProp maxDiffSizeProp = new MaxDiffSizeDesc();

  /**
   * "Callback" that is from visitor to add a comment.
   *
   * @param patchPosition  the position in the patch that can be added, or {@code null} if this is not possible
   * @param oldLine  the actual old line number in the file in which the comment is added
   * @param newLine  the actual new line number in the file in which the comment is added
   * @param type  the type of the commented line
   * @throws IOException  if an I/O error occurs
   * @return {@code true} if the comment is added
   */
  public abstract boolean addCommentAt(@Nullable Integer patchPosition, int oldLine, int newLine, CommentType type)
      throws IOException;

  /**
   * Adds a comment at the provided location, which must be part of a modified line
   * as shown in the diff viewer.
   *
   * @param sha1  the commit whose diff is commented.
   * @param file  the file in which the comment is added.
   * @param line  the 0-based line number in which the comment is added.
   * @param oldSide  whether {@code line} is a line of the old file, else of the new one.
   * @param ctx  context in which this operations occurs
   * @throws IOException  if an I/O error occurs.
   * @throws RepoException  failed without IO exception
   */
  public void addComment(@NotNull final ObjectKey sha1, @NotNull final FilePathSpec file, final int line, final boolean oldSide,
      @NotNull final OperationContext ctx)
      throws IOException, RepoException {

    final Repository3 objects = ctx.getRepositoryAccess();
    final DiffLoader diffs = ctx.getDiffs();
    final CommitData commit = objects.getObject(sha1);

    final List<ObjectKey> parents = commit.getParents();
    final byte[] diffData;
    try {
      // Diffs against the first parent only; a commit without parents is diffed against null.
      // Diffs over maxDiffSizeProp are refused.
      diffData = diffs.loadDiff(sha1, parents.size() > 0 ? parents.get(0) : null, maxDiffSizeProp.getValue());
    } catch (final DiffTooLargeException e) {
      throw new RepoException("Diff is too large to be processed.");
    }

    // Starts as not found and not modified. The visitor replaces this element when it locates the
    // line.
    final CommentLocation[] result = new CommentLocation[] {new CommentLocation(false, false)};
    // Both counters start at 0, so lines before the first hunk satisfy patchLine > 0 in
    // locateComment.
    final Counter oldCounter = new Counter(0);
    final Counter newCounter = new Counter(0);
    // patch line numbers are 1-based
    final int diffLineNo = line + 1;

    final CommentPatchVisitor patchVisitor = new CommentPatchVisitor(this, result, file, diffLineNo, oldSide, oldCounter, newCounter);

    final PatchParser parser = new PatchParser(patchVisitor);
    parser.parse(new ByteArrayInputStream(diffData));

    /* Check the unchanged lines after the last hunk */
    if (!result[0].found) {
      // No later hunk bounds the tail, so MAX_VALUE lets any line past the last counted one match.
      result[0] = locateComment(diffLineNo, oldSide, oldCounter.get(), newCounter.get(), Integer.MAX_VALUE, Integer.MAX_VALUE, result[0]);
    }

    if (!result[0].found) {
      throw new RepoException("Can't add comment at selected location.", "Line number can't be located.");
    }

    // Lines outside hunks reach addCommentAt with a null position; a false result ends up here.
    if (!result[0].modified) {
      throw new RepoException(
          "Can't add comment at selected location.",
          "Comments can only be added for modified lines.");
    }
  }

  /**
   * Locates the comment in the unchanged lines preceding the next hunk, and adds the comment if so.
   *
   *
   * @param patchLine  the patch line counter
   * @param oldSide  whether {@code patchLine} is a line of the old file, else of the new one.
   * @param actualOldLine  the actual line number counter from the old file.
   * @param actualNewLine  the actual line number counter from the new file.
   * @param previousOldLine exclusive upper bound for the old line number.
   * @param previousNewLine exclusive upper bound for the new line number.
   * @param commentLocation Location to add comment to.
   * @return the updated comment location
   * @throws IOException  if an I/O error occurs.
   */
  @NotNull
  final CommentLocation locateComment(final int patchLine, final boolean oldSide, final int actualOldLine,
      final int actualNewLine, final int previousOldLine, final int previousNewLine,
      @NotNull final CommentLocation commentLocation) throws IOException {
    // Repeated calls after a match return the same location unchanged.
    if (/* We already found a match */
        commentLocation.found) {
      return commentLocation;
    }
    try {
      if (oldSide) {
        /* Does the comment location fall within the unchanged line interval preceding this one? */
        if (patchLine > actualOldLine && patchLine < previousOldLine) {
          final boolean addCommentAt = addCommentAt(null, patchLine, actualNewLine + patchLine - actualOldLine, CommentType.COMMON);
          return new CommentLocation(true, addCommentAt);
        }
      } else if (/* Is the comment location is within the unchanged line interval preceding this one */
          patchLine > actualNewLine && patchLine < previousNewLine) {
        final boolean addCommentAt = addCommentAt(null, actualOldLine + patchLine - actualNewLine, patchLine, CommentType.COMMON);
        return new CommentLocation(true, addCommentAt);
      }
    } catch (final ApiException e) {
      throw new IOException(e);
    }
    return commentLocation;
  }
}
