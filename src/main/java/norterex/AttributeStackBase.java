/*
 * Presents the shared node list plus an optional root fallback as an indexed sequence. Indexes 0
 * to size-1 are the nodes in push order, and index size is the fallback. Because the list is the
 * live stack list, the count follows every push and pop. Subclasses choose which of a node's
 * loaders supplies its attributes.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AttributeStackBase implements ObjectIndex2
{
    private final GitAttributes fallback;
    private final List sources;

    protected abstract GitAttributes selectSource(final AttributesNode p0) throws IOException;

    protected AttributeStackBase(final List sources, @Nullable final GitAttributes fallback) {
        this.fallback = fallback;
        this.sources = sources;
    }

    @Override
    public int moveNext() {
        // Example: two nodes and a fallback give 3; two nodes without a fallback give 2.
        return this.sources.size() + ((this.fallback != null) ? 1 : 0);
    }

    // The index just past the last source denotes the fallback at the root.
    @Override
    @NotNull
    public FilePathSpec getPath(final int index) {
        if (index == this.sources.size()) {
            Preconditions.checkNotNull(this.fallback);
            return FilePathSpec.ROOT;
        }
        return ((AttributesNode) this.sources.get(index)).attributeId;
    }

    @Override
    @Nullable
    public GitAttributes getObjectIdAt(final int index) throws IOException {
        // Asking for index size when there is no fallback fails the precondition instead of
        // returning null.
        if (index == this.sources.size()) {
            return (GitAttributes)Preconditions.checkNotNull((Object)this.fallback);
        }
        return this.selectSource((AttributesNode) this.sources.get(index));
    }
}
