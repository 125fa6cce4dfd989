/*
 * Caches the one-level listing of each tree read from a repository, keyed by tree id, in a map
 * bounded to the most recently used trees.
 */
package norterex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The trees of one repository its walkers have read, the most recently used kept: a tree never changes once written.
 */
final class Storage {
  private static final int MAX_TREES = 10000;

  /**
   * Access order (true) moves each entry to the end when it is read, so once a put brings the size
   * to 10001 the least recently used tree is evicted.
   */
  private final Map<ObjectKey, List<TreeEntry>> trees = new LinkedHashMap<>(16, 0.75f, true) {
    @Override
    protected boolean removeEldestEntry(Map.Entry<ObjectKey, List<TreeEntry>> eldest) {
      return size() > MAX_TREES;
    }
  };

  @NotNull
  List<TreeEntry> getEntries(@NotNull ObjectKey treeId, @NotNull Repository3 repository) throws RepoException {
    synchronized (trees) {
      final List<TreeEntry> cached = trees.get(treeId);
      if (cached != null) {
        return cached;
      }
    }
    // The walk runs outside the lock, so two threads may list the same tree at once; the later put
    // replaces the earlier one.
    final List<TreeEntry> entries = new ArrayList<>();
    repository.openObject(treeId).walk(new TreeVisitor() {
      @Override
      public boolean shouldDescend(ObjectKey id, FilePathSpec path) {
        // The root is entered; each subtree is recorded as a TREE entry and not entered, so the
        // list holds only direct children.
        if (path.equals(FilePathSpec.ROOT)) {
          return true;
        }
        entries.add(new TreeEntry(id, path.getName(), FileMode2.TREE));
        return false;
      }

      @Override
      public void visitEntry(ObjectKey id, FilePathSpec path, FileMode2 fileMode) {
        entries.add(new TreeEntry(id, path.getName(), fileMode));
      }
    }, new CommitCollector());
    synchronized (trees) {
      trees.put(treeId, entries);
    }
    return entries;
  }
}
