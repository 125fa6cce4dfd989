package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A tree, commit or tag object, held in memory.
 */
final class TreeObject extends ObjectData {

  @NotNull
  private final byte[] content;

  TreeObject(@NotNull ObjectKey id, @NotNull ObjectKind kind, @NotNull byte[] content) {
    super(id, kind);
    this.content = content;
  }

  @NotNull
  byte[] getContent() {
    return content;
  }
}
