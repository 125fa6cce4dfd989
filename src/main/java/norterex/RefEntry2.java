/*
 * Exposes a ref's name and the name shown for it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RefEntry2 {

  @NotNull
  String getRef();

  @NotNull
  String getDisplayName();
}
