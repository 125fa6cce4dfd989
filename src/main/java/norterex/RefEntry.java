/*
 * Holds one ref as read from the repository: its full name, whether it is symbolic, its object id,
 * an optional peeled id and, for a symbolic ref, the entry it resolves to. getRef turns the name
 * into a Ref2, and getTarget falls back to the entry itself when no target was given.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefEntry implements RefInfo {

  @NotNull
  private final String name;
  private final boolean symbolic;
  @NotNull
  private final ObjectKey id;
  @Nullable
  private final ObjectKey peeledId;
  @Nullable
  private final RefEntry target;

  public RefEntry(@NotNull String name, boolean symbolic, boolean peeled, @NotNull ObjectKey id, @Nullable ObjectKey peeledId, @Nullable RefEntry target) {
    this.name = name;
    this.symbolic = symbolic;
    this.id = id;
    // The peeled id is kept only when peeled is true; otherwise it is dropped even if one was
    // passed.
    this.peeledId = peeled ? peeledId : null;
    this.target = target;
  }

  @NotNull
  @Override
  public String getName() {
    return name;
  }

  @NotNull
  public Ref2 getRef() {
    return Ref2.of(name);
  }

  public boolean isLocalBranch() {
    // Checks the name prefix only: refs/heads/main counts as local, refs/remotes/origin/main does
    // not.
    return name.startsWith("refs/heads/");
  }

  @Override
  public boolean isSymbolic() {
    return symbolic;
  }

  @NotNull
  @Override
  public RefInfo getTarget() {
    return target != null ? target : this;
  }

  @NotNull
  @Override
  public ObjectKey getObjectId() {
    return id;
  }

  @Nullable
  @Override
  public ObjectKey getPeeledId() {
    return peeledId;
  }

  @Override
  public boolean equals(Object obj) {
    // Compares name, id and peeled id but not the symbolic flag or target; hashCode uses name and
    // id, which equal entries always share.
    return obj instanceof RefEntry other && name.equals(other.name) && id.equals(other.id) && Objects.equals(peeledId, other.peeledId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, id);
  }

  @Override
  public String toString() {
    return name + " " + id.getName();
  }
}
