package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A commit of a repository's commit graph with its parents, the first parent first.
 */
public final class NodeRef {
  @NotNull private final ObjectKey key;
  @NotNull private final List<ObjectKey> parents;

  NodeRef(@NotNull ObjectKey key, @NotNull List<ObjectKey> parents) {
    this.key = key;
    this.parents = List.copyOf(parents);
  }

  @NotNull
  public ObjectKey getKey() {
    return key;
  }

  @NotNull
  List<ObjectKey> getParents() {
    return parents;
  }
}
