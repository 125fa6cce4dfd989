/*
 * Keeps a stack of attribute sources for the directories currently being walked below a root. push
 * resolves a directory spec against root, appends the file name fixed at construction, and builds
 * a source through the subclass's createSource. When existence checking is requested and no
 * regular file is there, push adds nothing. pop removes the top only when its spec equals the
 * popped one. getNode reads from the top of the stack.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AttributeFileStack
{
    private final String name;
    /**
     * GitAttributesFile hands this same list object to its index and tree stacks, so those stacks
     * see every push and pop here directly.
     */
    protected final List nodes;
    @NotNull
    protected final Path root;
    protected final boolean followLinks;

    protected abstract AttributeSource createSource(@NotNull final Path p0, @NotNull final FilePathSpec p1, final boolean p2);

    protected AttributeFileStack(@NotNull final Path root, final boolean followLinks, final String name) {
        this.nodes = new ArrayList();
        this.root = root;
        this.followLinks = followLinks;
        this.name = name;
    }

    public final int size() {
        return this.nodes.size();
    }

    public final void push(@NotNull final FilePathSpec path, final boolean checkIfExists) {
        final Path resolve = this.root.resolve(path.getPath()).resolve(this.name);
        // A skipped push leaves the stack unchanged, so the matching pop must tolerate a top entry
        // that belongs to an outer directory.
        if (checkIfExists && !Files.isRegularFile(resolve)) {
            return;
        }
        this.nodes.add(this.createSource(resolve, path, this.followLinks));
    }

    public final void pop(@NotNull final FilePathSpec path) {
        if (this.nodes.isEmpty()) {
            return;
        }
        final int lastOffset = this.nodes.size() - 1;
        final AttributeSource source = (AttributeSource) this.nodes.get(lastOffset);
        // The top spec must contain the popped path, otherwise checkState throws; a contained but
        // unequal path removes nothing, as for a directory whose push was skipped.
        Preconditions.checkState(source.attributeId.contains(path));
        if (path.equals(source.attributeId)) {
            this.nodes.remove(lastOffset);
        }
    }

    @Nullable
    public final AttributeSource getNode(final int lookBack) {
        // lookBack 0 is the top; with three nodes, lookBack 2 gives index 0 and lookBack 3 gives
        // null.
        return (this.nodes.size() > lookBack) ? (AttributeSource) this.nodes.get(this.nodes.size() - 1 - lookBack) : null;
    }

    protected final void addNode(final AttributeSource node) {
        this.nodes.add(node);
    }
}
