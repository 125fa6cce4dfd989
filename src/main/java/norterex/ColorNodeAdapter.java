/*
 * Adapts graph commits to the generic NodeAdapter interface. The untyped idOf, childrenOf and
 * colorOf cast their argument to GraphCommit and forward to typed getters, which read the commit's
 * node key, children and color key.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class ColorNodeAdapter implements NodeAdapter {
    final CommitColorScheme owner;

    ColorNodeAdapter(CommitColorScheme owner) {
        this.owner = owner;
    }

    public @NotNull ColorKey getNodeColor(GraphCommit gc) {
        CommitColorKey l = gc.getColorKey();

        return l;
    }

    public List getNodeChildren(GraphCommit gc) {
        return gc.getChildren();
    }

    public Long getNodeId(GraphCommit gc) {
        return gc.getNodeKey();
    }

    /**
     * Any argument that is not a GraphCommit fails here with a ClassCastException.
     */
    @Override
    public Long idOf(Object o) {
        return this.getNodeId((GraphCommit) o);
    }

    @Override
    public List childrenOf(Object o) {
        return this.getNodeChildren((GraphCommit) o);
    }

    @Override
    public @NotNull ColorKey colorOf(Object o) {
        return this.getNodeColor((GraphCommit) o);
    }
}
