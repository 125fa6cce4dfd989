/*
 * Reports an object whose kind differs from the expected one; the message names the id and both
 * kinds.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class MissingObjectException2 extends RepoException {

  public MissingObjectException2(@NotNull ObjectKey id, @NotNull ObjectKind kind, @NotNull ObjectKind expectedKind) {
    super("Object " + id + " is a " + kind + ", not a " + expectedKind);
  }
}
