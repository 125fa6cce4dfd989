/*
 * Walks JGit's parsed files and hunks, telling the listener of each hunk header and each context,
 * removed or added line. A position counts lines through a file, and hunk headers after the first
 * take a position too.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.patch.FileHeader;
import org.eclipse.jgit.patch.HunkHeader;
import org.eclipse.jgit.patch.Patch;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Reads a unified diff (as git writes it) and tells its listener each file's hunks and lines; JGit parses the files
 * and hunks.
 */
final class PatchParser {

  private final PatchListener listener;

  PatchParser(@NotNull PatchListener listener) {
    this.listener = listener;
  }

  void parse(@NotNull InputStream diff) throws IOException {
    final Patch patch = new Patch();
    patch.parse(diff);
    for (FileHeader file : patch.getFiles()) {
      // Deleted files are reported under their old path, as their new side names no file.
      final FilePathSpec path = FilePathSpec.parse(file.getChangeType() == DiffEntry.ChangeType.DELETE ? file.getOldPath() : file.getNewPath());
      int position = 0;
      int hunkIndex = 0;
      for (HunkHeader hunk : file.getHunks()) {
        if (hunkIndex > 0) {
          position++;
        }
        int oldLine = hunk.getOldImage().getStartLine();
        int newLine = hunk.getNewStartLine();
        listener.onLinesMatched(path, oldLine, position, newLine, hunkIndex++);
        // The counters are stepped back so each line's increment lands on its own number: for @@
        // -10,2 +10,3 @@ with ' a', '+b', ' c' the lines report old/new 10/10, 10/11, 11/12 at
        // positions 1, 2, 3.
        oldLine--;
        newLine--;
        final byte[] buffer = hunk.getBuffer();
        // Body lines start after the hunk's @@ line.
        for (int start = RawParseUtils.nextLF(buffer, hunk.getStartOffset()); start < hunk.getEndOffset(); ) {
          final int end = RawParseUtils.nextLF(buffer, start);
          position++;
          final CommentType type = switch (buffer[start]) {
            case ' ' -> CommentType.COMMON;
            case '-' -> CommentType.REMOVED;
            case '+' -> CommentType.ADDED;
            // Other leading bytes, such as a '\' no-newline marker, still take a position but
            // report nothing.
            default -> null;
          };
          if (type != null) {
            if (type != CommentType.ADDED) {
              oldLine++;
            }
            if (type != CommentType.REMOVED) {
              newLine++;
            }
            // Drops the prefix byte and a trailing LF; a last line without LF keeps its end.
            final int textEnd = end > start + 1 && buffer[end - 1] == '\n' ? end - 1 : end;
            listener.onCommentableLine(path, position, oldLine, newLine, new String(buffer, start + 1, textEnd - start - 1, StandardCharsets.UTF_8), type);
          }
          start = end;
        }
      }
    }
  }
}
