/*
 * Walks a tree depth-first through JGit, starting at rootId with the ROOT path. For every tree,
 * including the root, the visitor's shouldDescend decides whether to enter it. Each non-tree entry
 * goes to visitEntry with its id, full path and mode, and I/O failures come back as RepoException.
 */
package norterex;

import java.io.IOException;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.jetbrains.annotations.NotNull;

class RepoTreeWalker implements TreeWalkable {

    @NotNull private final Repository repository;
    @NotNull private final ObjectKey rootId;

    RepoTreeWalker(@NotNull ObjectKey rootId, @NotNull Repository repository) {
        this.rootId = rootId;
        this.repository = repository;
    }

    @Override
    public void walk(@NotNull TreeVisitor visitor, @NotNull PathFactory pathFactory) throws RepoException {
        try {
            walkTree(FilePathSpec.ROOT, JGitRepository.toObjectId(rootId), visitor, pathFactory);
        } catch (IOException e) {
            throw new RepoException(e);
        }
    }

    private void walkTree(@NotNull FilePathSpec path, @NotNull ObjectId treeId, @NotNull TreeVisitor visitor, @NotNull PathFactory pathFactory) throws IOException {
        // A false answer skips this tree and everything under it; for the root it makes the walk a
        // no-op.
        if (!visitor.shouldDescend(ObjectKeyFactory.of((AnyObjectId) treeId), path)) {
            return;
        }

        // Each level opens its own reader and closes it when that level's loop ends; nested calls
        // open further readers while the parent's stays open.
        try (ObjectReader reader = repository.newObjectReader()) {
            TreeWalk walker = new TreeWalk(reader);
            walker.reset(treeId);
            // Non-recursive mode stops at subtree entries so this method recurses itself and can
            // consult the visitor before entering each one.
            walker.setRecursive(false);

            while (walker.next()) {
                // Index 0 is the only tree in this walk.
                ObjectId entryId = walker.getObjectId(0);
                // The walk covers a single tree level, so the raw path is just the entry name;
                // child joins it onto the parent path.
                FilePathSpec entryPath = path.child(pathFactory.create(walker.getRawPath(), walker.getPathLength()));
                if (walker.isSubtree()) {
                    walkTree(entryPath, entryId, visitor, pathFactory);
                } else {
                    visitor.visitEntry(ObjectKeyFactory.of((AnyObjectId) entryId), entryPath, FileMode2.of(walker.getFileMode()));
                }
            }
        }
    }
}
