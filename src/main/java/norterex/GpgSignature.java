/*
 * Holds raw signature bytes; of returns null for null or empty input, so an instance always has
 * bytes.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GpgSignature {

  @NotNull
  private final byte[] raw;

  private GpgSignature(@NotNull byte[] raw) {
    this.raw = raw;
  }

  @Nullable
  public static GpgSignature of(@Nullable byte[] raw) {
    return raw != null && raw.length > 0 ? new GpgSignature(raw) : null;
  }
}
