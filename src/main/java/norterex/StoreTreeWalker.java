/*
 * Walks a tree through an ObjectSource in batches held by a TreeQueue. It runs startHook and
 * queues the root if the visitor accepts it. It then drains each ready batch: accepted subtrees
 * are loaded and queued, other entries go to visitEntry, and the queue is flushed before the next
 * round.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class StoreTreeWalker implements TreeWalkable {
    private final ObjectKey rootId;
    private final ObjectSource store;
    private final int batchSize;
    private final Action startHook;

    StoreTreeWalker(@NotNull ObjectKey rootId, @NotNull ObjectSource store, int batchSize, Action startHook) {
        this.rootId = rootId;
        this.store = store;
        this.batchSize = batchSize;
        this.startHook = startHook;
    }

    @Override
    public void walk(@NotNull TreeVisitor visitor, @NotNull PathFactory pathFactory) throws MissingObjectException2, IoFailureException, ConfigException3 {
        startHook.run();

        TreeQueue queue = new TreeQueue(batchSize);
        // The root's path is built from an empty byte array, so an empty path stands for the root.
        if (visitor.shouldDescend(rootId, pathFactory.create(new byte[0], 0))) {
            queue.add(store.getObject(rootId, ObjectKind.tree));
        }
        while (!queue.isEmpty()) {
            while (queue.hasBatch()) {
                ObjectKey id = queue.nextId();
                FilePathSpec path = queue.pathFor(pathFactory);

                if (queue.isTree()) {
                    // Tree entries must carry an id because it is needed to load the subtree;
                    // checkNotNull enforces this.
                    ObjectKey idK = Preconditions.checkNotNull(id);
                    if (visitor.shouldDescend(idK, path)) {
                        queue.add(store.getObject(idK, ObjectKind.tree));
                    }
                } else {
                    visitor.visitEntry(id, path, queue.currentMode());
                }
            }

            // Called each time the current batch is exhausted; the outer loop ends only once the
            // queue reports empty after that.
            queue.flush();
        }
    }
}
