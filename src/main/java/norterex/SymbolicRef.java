/*
 * A ref that names another ref. Its target and object id stay unset until setTarget runs; until
 * then the ref is its own target and has no ids.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SymbolicRef extends GitRef {

  @NotNull
  private final String targetName;
  @Nullable
  private GitRef target;
  @Nullable
  private ObjectKey id;

  SymbolicRef(@NotNull String name, @NotNull String targetName) {
    super(name);
    this.targetName = targetName;
  }

  @NotNull
  String getTargetName() {
    return targetName;
  }

  /**
   * Passing nulls clears the resolution again.
   */
  void setTarget(@Nullable GitRef target, @Nullable ObjectKey id) {
    this.target = target;
    this.id = id;
  }

  @Override
  public boolean isSymbolic() {
    return true;
  }

  @NotNull
  @Override
  public RefInfo getTarget() {
    return target != null ? target : this;
  }

  @Nullable
  @Override
  public ObjectKey getObjectId() {
    return id;
  }

  @Nullable
  @Override
  public ObjectKey getPeeledId() {
    // Peels through the target, so a chain of symbolic refs ends at the last real ref's peeled id.
    return target != null ? target.getPeeledId() : null;
  }
}
