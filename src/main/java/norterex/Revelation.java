package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the listeners of a {@link GraphModel} are to reveal with a new model: entries and the view mode to show them in.
 */
final class Revelation {
  static final Revelation NONE = new Revelation(Set.of(), null);

  @NotNull private final Set nodes;
  @Nullable private final ViewMode viewMode;

  @NotNull
  static Revelation of(@NotNull Set nodes, @Nullable ViewMode viewMode) {
    return new Revelation(nodes, viewMode);
  }

  @NotNull
  static Revelation ofNode(@NotNull GraphNode node, @Nullable ViewMode viewMode) {
    return new Revelation(Set.of(node), viewMode);
  }

  private Revelation(@NotNull Set nodes, @Nullable ViewMode viewMode) {
    this.nodes = nodes;
    this.viewMode = viewMode;
  }

  /**
   * @return the entries to reveal
   */
  @NotNull
  Set<GraphNode> getNodes() {
    return nodes;
  }

  /**
   * @return the view mode to show the model in, null for the current one
   */
  @Nullable
  ViewMode getSnapshot() {
    return viewMode;
  }

  @Override
  public String toString() {
    return nodes + (viewMode != null ? " in " + viewMode : "");
  }
}
