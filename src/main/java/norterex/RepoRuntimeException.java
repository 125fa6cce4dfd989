/*
 * Unchecked exception that carries a message only, with no cause attached.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class RepoRuntimeException extends RuntimeException {

  public RepoRuntimeException(@NotNull String message) {
    super(message);
  }
}
