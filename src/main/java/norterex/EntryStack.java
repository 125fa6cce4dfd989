/*
 * Last-in-first-out stack of StackEntry records for a directory walk, held in an ArrayList with
 * the top at the end. When StatusScanner2 assertions are on, pop checks that the popped entry's
 * path matches the directory it is given, taken relative to root and normalized.
 */
package norterex;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class EntryStack {

  private final List<StackEntry> entries = new ArrayList<>();
  private final Path root;
  private final Boolean normalize;

  EntryStack(Path root, Boolean normalize) {
    this.root = root;
    this.normalize = normalize;
  }

  final void push(FilePathSpec path, ScanMode report, Path dir, boolean recursive, PathStatus status) {
    entries.add(new StackEntry(path, status, report, dir, recursive));
  }

  final boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Throws on an empty stack, so check isEmpty first.
   */
  final StackEntry peek() {
    return entries.get(entries.size() - 1);
  }

  final StackEntry pop(Path p) {
    StackEntry entry = entries.remove(entries.size() - 1);
    if (StatusScanner2.assertionsEnabled) {
      // Example: root /repo and p /repo/src/a give src/a on every platform, since the separator is
      // replaced with a slash.
      FilePathSpec expectedPath = FilePathSpec.parse(PathNormalization.normalize(root.relativize(p), normalize).replace(File.separatorChar, '/'));
      Preconditions.check(entry.path.equals(expectedPath), () -> entry.path + " != " + expectedPath);
    }
    return entry;
  }

  final int size() {
    return entries.size();
  }
}
