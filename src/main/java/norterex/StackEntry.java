/*
 * One level of a directory walk: its path, status, scope, directory and recursion flag, plus a
 * mutable set of paths seen under it.
 */
package norterex;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

final class StackEntry {

  final FilePathSpec path;
  final PathStatus status;
  final ScanMode scope;
  final Path dir;
  final boolean recursive;
  final Set<FilePathSpec> seenPaths = new HashSet<>();

  StackEntry(FilePathSpec path, PathStatus status, ScanMode report, Path dir, boolean recursive) {
    this.path = path;
    this.status = status;
    this.scope = report;
    this.dir = dir;
    this.recursive = recursive;
  }
}
