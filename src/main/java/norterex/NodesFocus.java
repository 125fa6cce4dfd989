package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The focus of the history and refs modes: the nodes of their selected entries.
 */
public final class NodesFocus extends Focus {
  public NodesFocus(@NotNull Set<NodeKey> nodes, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    super(nodes, nodesToReveal, revealed);
  }
}
