/*
 * Walks a parsed patch to find the diff line a comment targets, working for a DiffCommentAdder.
 * Between hunks it asks the owner to check the unchanged lines before the next hunk. On each
 * commentable line it records the latest old and new line numbers in the shared counters, and
 * posts the comment through the owner when the chosen side's number equals the target. Once slot 0
 * of the results array holds a found location, later callbacks skip the search.
 */
package norterex;

import java.io.IOException;
import java.util.Objects;

class CommentPatchVisitor implements PatchListener {

  /**
   * Single slot shared with the caller; replacing element 0 is how a located comment is handed
   * back to addComment.
   */
  final CommentLocation[] results;
  final FilePathSpec target;
  final int commentLine;
  final boolean oldSide;
  final Counter oldCounter;
  final Counter newCounter;
  final DiffCommentAdder owner;

  CommentPatchVisitor(DiffCommentAdder owner, CommentLocation[] results, FilePathSpec target, int commentLine, boolean oldSide, Counter oldCounter, Counter newCounter) {
    this.owner = owner;
    this.results = results;
    this.target = target;
    this.commentLine = commentLine;
    this.oldSide = oldSide;
    this.oldCounter = oldCounter;
    this.newCounter = newCounter;
  }

  @Override
  public void onLinesMatched(
      final FilePathSpec path,
      final int previousOldLine,
      final int diffLine,
      final int previousNewLine,
      final int diffNumber) throws IOException {
    // The counters still hold the last line numbers seen before this hunk, so the owner tests the
    // gap between them and previousOldLine/previousNewLine.
    if (!results[0].found && Objects.equals(target, path)) {
      results[0] = owner.locateComment(commentLine, oldSide, oldCounter.get(), newCounter.get(), previousOldLine, previousNewLine, results[0]);
    }
  }

  @Override
  public void onCommentableLine(
      final FilePathSpec path,
      final int position,
      final int oldLine,
      final int newLine,
      final String lineText,
      final CommentType lineType) throws IOException {
    /* Track last known line number from diff */
    oldCounter.update(oldLine);
    newCounter.update(newLine);
    /* Have we already found a comment or file does not match? */
    if (results[0].found || !Objects.equals(target, path)) {
      return;
    }
    /* Does the tracked line number match the comment line? */
    if ((oldSide && oldLine == commentLine) || (!oldSide && newLine == commentLine)) {
      try {
        results[0] = new CommentLocation(true, owner.addCommentAt(position, oldLine, newLine, lineType));
      } catch (final ApiException e) {
        // Wrapped so it fits the IOException the listener methods declare.
        throw new IOException("Operation cancelled", e);
      }
      DiffCommentAdder.log.info("Comment added at patch position " + position);
    }
  }
}
