/*
 * Holds the list of refs a scan found as a public raw-typed field.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RefScanResult {

  @NotNull
  public final List refs;

  public RefScanResult(@NotNull List refs, @NotNull List broken, @NotNull List dangling, int packedCount, int looseCount) {
    this.refs = refs;
  }
}
