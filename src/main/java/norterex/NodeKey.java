/*
 * Wraps a commit id so that graph nodes compare, hash and print by that id alone.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A node of the graph by its commit.
 */
public final class NodeKey {
  @NotNull private final ObjectKey id;

  public NodeKey(@NotNull ObjectKey id) {
    this.id = id;
  }

  @NotNull
  public ObjectKey getId() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    // Two keys are equal exactly when their ids are; hashCode uses the same id, so keys work in
    // hash sets and maps.
    return obj instanceof NodeKey other && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id);
  }

  @Override
  public String toString() {
    // Prints the id's hex name.
    return id.getName();
  }
}
