package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An annotated tag.
 */
public final class RefInfo2 {

  @NotNull
  private final ObjectKind kind;
  @NotNull
  private final ObjectKey targetId;

  public RefInfo2(@NotNull ObjectKey tagId, @NotNull ObjectKind kind, @NotNull ObjectKey targetId, @Nullable CommitMeta tagger, @NotNull String message) {
    this.kind = kind;
    this.targetId = targetId;
  }

  public static boolean isSigned(@NotNull CommitData commit) {
    return commit.getSignature() != null;
  }

  /**
   * The kind of the tagged object.
   */
  @NotNull
  public ObjectKind getKind() {
    return kind;
  }

  @NotNull
  public ObjectKey getTargetId() {
    return targetId;
  }
}
