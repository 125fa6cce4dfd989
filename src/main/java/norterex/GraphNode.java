package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * An entry of the repository view that can be focused and revealed: a ref.
 */
final class GraphNode {
  @Nullable private final Ref2 ref;

  GraphNode(@Nullable Ref2 ref) {
    this.ref = ref;
  }

  @Nullable
  Ref2 getRef() {
    return ref;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof GraphNode other && Objects.equals(ref, other.ref);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(ref);
  }

  @Override
  public String toString() {
    return String.valueOf(ref);
  }
}
