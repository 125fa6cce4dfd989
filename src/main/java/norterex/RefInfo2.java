package norterex;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An annotated tag.
 */
public final class RefInfo2 {

  private static final Pattern SIGNATURE = Pattern.compile("^-----BEGIN (PGP SIGNATURE|PGP MESSAGE|SIGNED MESSAGE|SSH SIGNATURE)-----$", Pattern.MULTILINE);

  @NotNull
  private final ObjectKind kind;
  @NotNull
  private final ObjectKey targetId;
  private final boolean signed;

  public RefInfo2(@NotNull ObjectKey tagId, @NotNull ObjectKind kind, @NotNull ObjectKey targetId, @Nullable CommitMeta tagger, @NotNull String message) {
    this.kind = kind;
    this.targetId = targetId;
    this.signed = SIGNATURE.matcher(message).find();
  }

  /**
   * Whether the tag's message ends in a signature (as git writes it: PGP, X.509 or SSH).
   */
  public boolean isSigned() {
    return signed;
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
