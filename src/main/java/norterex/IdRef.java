/*
 * A ref that points directly at an object id and may also carry the id it peels to. It is never
 * symbolic and returns itself as its target. of and withPeeledId pick the variant to build.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IdRef extends GitRef {

  @NotNull
  private final ObjectKey id;
  @Nullable
  private final ObjectKey peeledId;

  @NotNull
  static IdRef of(@NotNull String name, @NotNull ObjectKey id, boolean peeled) {
    // When peeled is true this builds a plain IdRef with no peeled id. When it is false it builds
    // UnpeeledRef. Only withPeeledId stores a peeled id.
    return peeled ? new IdRef(name, id) : new UnpeeledRef(name, id);
  }

  @NotNull
  static IdRef withPeeledId(@NotNull String name, @NotNull ObjectKey id, @NotNull ObjectKey peeledId) {
    return new IdRef(name, id, peeledId);
  }

  IdRef(@NotNull String name, @NotNull ObjectKey id) {
    this(name, id, null);
  }

  private IdRef(@NotNull String name, @NotNull ObjectKey id, @Nullable ObjectKey peeledId) {
    super(name);
    this.id = id;
    this.peeledId = peeledId;
  }

  @Override
  public boolean isSymbolic() {
    return false;
  }

  @NotNull
  @Override
  public RefInfo getTarget() {
    return this;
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
}
