/*
 * Something that names a ref and returns that name, never null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface NamedRef2 {
  @NotNull
  String getRefName();
}
