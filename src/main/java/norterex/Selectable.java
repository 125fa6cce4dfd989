package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of a view that selects a node of the graph, as the view modes remember their focus.
 */
public interface Selectable {
  @NotNull
  NodeKey getKey();
}
