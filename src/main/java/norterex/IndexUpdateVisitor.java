/*
 * Walks a tree and records, for each visited file, how the matching StatusTree node relates to the
 * tree. The tree's id and mode are compared with the node's index id and mode to mark the node
 * unchanged, modified or removed. shouldDescend skips sparse nodes unless keepMissing is set, and
 * both callbacks check for cancellation first.
 */
package norterex;

import lombok.SneakyThrows;
import org.jetbrains.annotations.Nullable;

class IndexUpdateVisitor implements TreeVisitor
{

  final CancelMonitor monitor;
  final StatusTree index;
  final boolean keepMissing;


  IndexUpdateVisitor(CancelMonitor monitor, StatusTree index, boolean entriesOnly) {
    this.monitor = monitor;
    this.index = index;
    this.keepMissing = entriesOnly;
  }

  @Override
  public boolean shouldDescend(ObjectKey id, FilePathSpec path) {
    monitor.checkCancelled();
    final RefNode entry = index.findNode(path);
    // Descends into paths with no node and into non-sparse nodes; a sparse node is entered only
    // when keepMissing is true.
    return entry == null || !entry.isSparse() || keepMissing;
  }


  @Override
  @SneakyThrows
  public void visitEntry(@Nullable ObjectKey id, FilePathSpec path, FileMode2 mode) {
    if (id == null) {
      throw new RepoException("cache entry has null sha1: " + path.getPath());
    }
    monitor.checkCancelled();

    final FilePathSpec name = path.getParent();
    final String lcName = path.getName();
    final RefNode entry = index.createNode(path, name, lcName);
    // The index id is read before setHeadObject runs, so the comparison below uses the value the
    // node already had.
    final ObjectKey origId = entry.getIndexId();
    entry.setHeadObject(id, mode);
    if (entry.isSparse()) {
      // Sparse entries are expected only with keepMissing; such an entry is recorded as merged
      // using the tree's id and mode.
      Preconditions.check(keepMissing);
      entry.setStage(ConflictStage.MERGED, id, mode, false, false, 0, 0, 0);
    }
    else {
      if (origId != null) {
        FileMode2 origMode = entry.getFileMode();
        // cached in the index
        if (id.equals(origId) && mode.equals(origMode)) {
          entry.setStatus(IndexStatus.unchanged);
        }
        else {
          entry.setStatus(IndexStatus.modified);
        }
      }
      else {
        // No index id means the tree has the file but the index does not, so the file is reported
        // as removed.
        entry.setStatus(IndexStatus.removed);
      }
    }
  }


}
