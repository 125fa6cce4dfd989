package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RefScanResult {

  @NotNull
  public final List refs;
  @NotNull
  public final List broken;
  @NotNull
  public final List dangling;
  public final int packedCount;
  public final int looseCount;

  public RefScanResult(@NotNull List refs, @NotNull List broken, @NotNull List dangling, int packedCount, int looseCount) {
    this.refs = refs;
    this.broken = broken;
    this.dangling = dangling;
    this.packedCount = packedCount;
    this.looseCount = looseCount;
  }
}
