/*
 * Builds a TreeWalk-based cursor over one or more git trees. Callers first register tree ids with
 * addTree, which checks that each id names a tree and returns its position, then set the recursive
 * and filter options. createIterator then takes a fresh walk from the factory, applies those
 * options, and adds a lazy iterator for each tree in registration order. It wraps the walk,
 * together with an action from the result factory, in a FileHistoryWalker. Only one cursor can be
 * created per builder.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jetbrains.annotations.NotNull;

class TreeWalkBuilder {
    @NotNull
    private final JGitRepository repository;
    @NotNull
    private final Supplier walkFactory;
    @NotNull
    private final Supplier resultFactory;
    /**
     * Tree ids in registration order; the index returned by addTree is the position in this list.
     */
    private final List trees;
    private TreeCursor iterator;
    private boolean recursive;
    private TreeFilter filter;

    TreeWalkBuilder(@NotNull JGitRepository repo, @NotNull Supplier walkFactory, @NotNull Supplier resultFactory) {
        this.trees = new ArrayList();
        this.repository = repo;
        this.walkFactory = walkFactory;
        this.resultFactory = resultFactory;
    }

    @SneakyThrows
    public TreeCursor createIterator() {
        TreeWalk walk = (TreeWalk)this.walkFactory.get();
        if (this.recursive) {
            walk.setRecursive(true);
        }

        if (this.filter != null) {
            walk.setFilter(this.filter);
        }

        for (ObjectKey tree : (List<ObjectKey>) this.trees) {
            try {
                // Each tree gets its own iterator tied to the walk's reader; read failures are
                // rethrown as RepoException.
                LazyTreeIterator treeIterator = LazyTreeIterator.of(this.repository, walk.getObjectReader());
                treeIterator.reset(walk.getObjectReader(), JGitRepository.toObjectId(tree));
                walk.addTree(treeIterator);
            } catch (IOException e) {
                throw new RepoException(e);
            }
        }

        // A second call fails here because the first cursor is kept.
        Preconditions.check(this.iterator == null);
        this.iterator = new FileHistoryWalker(walk, (Action)this.resultFactory.get());
        return this.iterator;
    }

    /**
     * Returns the tree's index. IO and argument errors, including a MissingObjectException that
     * persists after the one retry, are wrapped in RepoException.
     */
    public int addTree(@NotNull ObjectKey tree) throws RepoException {
        try {
            try {
                return this.registerTree(tree);
            } catch (MissingObjectException e) {
                // Try to obtain the missing tree once, then register it again.
                if (this.repository.getFilterConfig().checkOpt(Collections.singleton(tree), true, this.repository)) {
                    return this.registerTree(tree);
                }

                throw e;
            }
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new RepoException(e);
        }
    }

    public void setRecursive(boolean value) {
        this.recursive = value;
    }

    public void setAnyDiffFilter() {
        // With ANY_DIFF the walk yields only paths whose entries differ across the added trees.
        this.filter = TreeFilter.ANY_DIFF;
    }

    /**
     * Parses the id through the repository's rev walk and rejects commits, blobs or tags before
     * recording anything. The result is zero-based: the third tree added returns 2.
     */
    private int registerTree(@NotNull ObjectKey tree) throws IOException, RepoException {
        RevObject object = this.repository.getRevWalk(false).parseAny(JGitRepository.toObjectId(tree));
        if (!(object instanceof RevTree)) {
            throw new RepoException(tree.getName() + " is no 'tree'-object.");
        } else {
            this.trees.add(tree);
            return this.trees.size() - 1;
        }
    }
}
