package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * How {@link ColorCache} reads the nodes of a graph.
 */
interface NodeAdapter {
    Long idOf(Object node);

    List childrenOf(Object node);

    @NotNull ColorKey colorOf(Object node);
}
