/*
 * Immutable bundle of what a scan needs about one path: the scanner, the path, its index entry,
 * and whether it is a directory and tracked.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class PathScanRequest {
  final StatusScanner2 repository;
  final FilePathSpec path;
  final IndexEntry fileInfo;
  final boolean isDirectory;
  final boolean isTracked;

  public PathScanRequest(StatusScanner2 repository, @NotNull FilePathSpec path, @NotNull IndexEntry fileInfo, boolean isDirectory, boolean isTracked) {
    this.repository = repository;
    this.path = path;
    this.fileInfo = fileInfo;
    this.isDirectory = isDirectory;
    this.isTracked = isTracked;
  }
}
