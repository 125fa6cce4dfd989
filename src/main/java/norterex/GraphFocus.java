package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The entries of the repository view that have the focus, to be revealed again once the graph has changed.
 */
final class GraphFocus {
  @NotNull private final Set<GraphNode> nodes;

  GraphFocus(@NotNull Set<GraphNode> nodes) {
    this.nodes = Set.copyOf(nodes);
  }

  @NotNull
  Set<GraphNode> getNodes() {
    return nodes;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof GraphFocus other && nodes.equals(other.nodes);
  }

  @Override
  public int hashCode() {
    return nodes.hashCode();
  }

  @Override
  public String toString() {
    return "focus " + nodes;
  }
}
