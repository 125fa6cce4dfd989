/*
 * Walks the entries of one tree object through a TreeQueue. resetTo loads the tree and moves to
 * its first entry, the getters read the current entry, and advance moves on. Once valid is false,
 * the getters return null; that happens after the last entry and before any resetTo.
 */
package norterex;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Iterates the entries of one tree of the built-in backend.
 */
final class RepositoryNodeIterator implements NodeIterator {

  @NotNull
  private final ObjectSource store;
  @NotNull
  private final ThreadGuard guard;
  private final TreeQueue queue = new TreeQueue(1);
  private boolean loaded;
  private boolean valid;

  RepositoryNodeIterator(@NotNull ObjectSource store, @NotNull FileRepository2 repository, @NotNull ThreadGuard guard) {
    this.store = store;
    this.guard = guard;
  }

  @SneakyThrows
  @Override
  public void resetTo(@NotNull ObjectKey treeId) {
    guard.run();
    // The previous tree is released before the next one loads; on first use there is nothing to
    // release.
    if (loaded) {
      queue.release();
    }
    queue.load((TreeObject)store.getObject(treeId, ObjectKind.tree));
    loaded = true;
    valid = queue.next();
  }

  @Override
  public String getPath() {
    return valid ? queue.getName() : null;
  }

  @Nullable
  @Override
  public ObjectKey getObjectId() {
    return valid ? queue.getObjectId() : null;
  }

  @Override
  public FileMode2 getFileType() {
    return valid ? queue.getMode() : null;
  }

  @Override
  public void advance() {
    // Before any resetTo, loaded is false, so advance leaves the iterator invalid without touching
    // the queue.
    valid = loaded && queue.next();
  }
}
