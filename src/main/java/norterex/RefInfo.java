/*
 * Describes a ref by name, symbolic flag, resolved target and nullable object and peeled ids.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RefInfo {

  @NotNull
  String getName();

  boolean isSymbolic();

  @NotNull
  RefInfo getTarget();

  @Nullable
  ObjectKey getObjectId();

  @Nullable
  ObjectKey getPeeledId();
}
