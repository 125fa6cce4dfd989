package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The model of one repository the standard window shows, as one refresh left it: the repository's root, the refresh
 * target it was made for, and the working-tree state kept from one refresh to the next.
 */
public final class GraphState {
  @NotNull private final RepositoryLocation root;
  @NotNull private final Object target;
  @NotNull private final GraphHolder graphHolder;

  /**
   * @return the model of a repository before its first refresh
   */
  @NotNull
  static GraphState create(@NotNull RepositoryLocation root, @NotNull Object target) {
    return new GraphState(root, target, new GraphHolder());
  }

  private GraphState(@NotNull RepositoryLocation root, @NotNull Object target, @NotNull GraphHolder graphHolder) {
    this.root = root;
    this.target = target;
    this.graphHolder = graphHolder;
  }

  @NotNull
  public RepositoryLocation getRoot() {
    return root;
  }

  @NotNull
  public Path getLocation() {
    return root.getPath();
  }

  @NotNull
  public Object getTarget() {
    return target;
  }

  @NotNull
  GraphHolder getGraphHolder() {
    return graphHolder;
  }

  @Override
  public String toString() {
    return root.getPath() + " (target " + target + ")";
  }
}
