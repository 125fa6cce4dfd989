package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The nodes a view mode had selected, to select again when the mode comes back, and the nodes it is to reveal then (the
 * log's commit): two foci are the same when they stand for the same selection, whatever they are to reveal.
 */
public abstract class Focus implements Cloneable {
  @NotNull private final Set<NodeKey> nodes;
  @NotNull private Set<NodeKey> nodesToReveal;

  /**
   * @param revealed whether the nodes to reveal are shown already; a focus is made before they are
   */
  protected Focus(@NotNull Set<NodeKey> nodes, @NotNull Set<NodeKey> nodesToReveal, boolean revealed) {
    this.nodes = Set.copyOf(nodes);
    this.nodesToReveal = Set.copyOf(revealed ? Set.of() : nodesToReveal);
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
  Focus withNodesToReveal(@NotNull Set<NodeKey> nodesToReveal) {
    try {
      final Focus focus = (Focus)clone();
      focus.nodesToReveal = Set.copyOf(nodesToReveal);
      return focus;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj.getClass() == getClass() && nodes.equals(((Focus)obj).nodes);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getClass(), nodes);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " " + nodes + (hasNodesToReveal() ? ", reveal " + nodesToReveal : "");
  }
}
