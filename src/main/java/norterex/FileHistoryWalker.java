/*
 * Adapts a JGit TreeWalk to TreeCursor. create walks one tree without recursion, matches the path
 * one segment per level and enters only subtrees along the path. It returns a cursor left on the
 * matched entry. moveNext continues that same walk and runs the guard before each step. JGit
 * missing-object and IO errors become ConfigException3 and IoFailureException, and create closes
 * its walk whenever it yields no cursor.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A JGit tree walk as tree cursor.
 */
final class FileHistoryWalker implements TreeCursor {

  @NotNull
  private final TreeWalk walk;
  @NotNull
  private final Action guard;

  FileHistoryWalker(@NotNull TreeWalk walk, @NotNull Action guard) {
    this.walk = walk;
    this.guard = guard;
  }

  /**
   * A walk positioned at {@code path} in the tree {@code treeId}, or null if there is no such entry; the path may
   * name a tree only if {@code treeMode}.
   */
  @Nullable
  static FileHistoryWalker create(@NotNull Repository repository, @NotNull FilePathSpec path, boolean caseInsensitive, boolean treeMode,
                                  @NotNull ThreadGuard guard, @NotNull ObjectKey treeId) throws MissingObjectException2, IoFailureException, ConfigException3 {
    if (path.isEmpty()) {
      return null;
    }
    // For example, a/b/c gives three segments; the walk's depth, starting at 0, selects the
    // segment to match.
    final String[] segments = path.getPath().split("/");
    final TreeWalk walk = new TreeWalk(repository);
    try {
      walk.addTree(JGitRepository.toObjectId(treeId));
      walk.setRecursive(false);
      while (walk.next()) {
        final String segment = segments[walk.getDepth()];
        final String name = walk.getNameString();
        // Non-matching siblings are skipped; with caseInsensitive, README matches readme.
        if (caseInsensitive ? !name.equalsIgnoreCase(segment) : !name.equals(segment)) {
          continue;
        }
        // A matching name above the last segment is entered only if it is a tree; a blob with that
        // name is passed over and the search goes on.
        if (walk.getDepth() < segments.length - 1) {
          if (walk.isSubtree()) {
            walk.enterSubtree();
          }
        }
        else if (treeMode || !walk.isSubtree()) {
          // On the last segment, a tree matches only in treeMode; otherwise the search goes on
          // past it.
          return new FileHistoryWalker(walk, guard);
        }
      }
      walk.close();
      return null;
    }
    catch (MissingObjectException ex) {
      walk.close();
      throw new ConfigException3(ObjectKeyFactory.of(ex.getObjectId()));
    }
    catch (IOException ex) {
      walk.close();
      throw new IoFailureException(ex);
    }
  }

  @Override
  public boolean moveNext() throws MissingObjectException2, IoFailureException, ConfigException3 {
    // Runs before every advance, including the first one after create.
    guard.run();
    try {
      return walk.next();
    }
    catch (MissingObjectException ex) {
      throw new ConfigException3(ObjectKeyFactory.of(ex.getObjectId()));
    }
    catch (IOException ex) {
      throw new IoFailureException(ex);
    }
  }

  @Override
  public byte[] getRawPath() {
    return walk.getRawPath();
  }

  @Override
  public String getPath() {
    return walk.getPathString();
  }

  @NotNull
  @Override
  public FilePathSpec getPathFor(PathFactory pathFactory) {
    return pathFactory.create(walk.getRawPath(), walk.getPathLength());
  }

  @Nullable
  @Override
  public ObjectKey getObjectIdAt(int index) {
    final ObjectId id = walk.getObjectId(index);
    // JGit's zeroId becomes null; any other id is converted to an ObjectKey.
    return ObjectId.zeroId().equals(id) ? null : ObjectKeyFactory.of(id);
  }

  @Override
  public int getEntryCount() {
    return walk.getTreeCount();
  }

  @NotNull
  @Override
  public FileMode2 getFileTypeAt(int index) {
    return FileMode2.of(walk.getFileMode(index));
  }

  @Override
  public boolean compareEntries(int index1, int index2) {
    // Equal only if both the object id and the raw mode match, so a change of mode alone counts as
    // different.
    return walk.idEqual(index1, index2) && walk.getRawMode(index1) == walk.getRawMode(index2);
  }
}
