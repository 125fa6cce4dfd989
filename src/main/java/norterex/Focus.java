package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The nodes a view mode had selected, to select again when the mode comes back, and the nodes it is to reveal.
 */
public abstract class Focus {
  @NotNull private final Set<NodeKey> nodes;
  @NotNull private final Set<NodeKey> nodesToReveal;
  private final boolean revealed;

  protected Focus(@NotNull Set<NodeKey> nodes, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    this.nodes = Set.copyOf(nodes);
    this.nodesToReveal = Set.copyOf(nodesToReveal);
    this.revealed = revealed;
  }

  @NotNull
  public Set<NodeKey> getNodes() {
    return nodes;
  }

  @NotNull
  public Set<NodeKey> getNodesToReveal() {
    return nodesToReveal;
  }

  public boolean hasNodesToReveal() {
    return !nodesToReveal.isEmpty();
  }

  /**
   * @return this focus with other nodes to reveal
   */
  @NotNull
  protected abstract Focus withNodesToReveal(@NotNull Set<NodeKey> nodesToReveal);

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && nodes.equals(((Focus)obj).nodes) && nodesToReveal.equals(((Focus)obj).nodesToReveal)
           && revealed == ((Focus)obj).revealed;
  }

  @Override
  public int hashCode() {
    return Objects.hash(nodes, nodesToReveal, revealed);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + nodes + (hasNodesToReveal() ? ", reveal " + nodesToReveal : "");
  }
}
